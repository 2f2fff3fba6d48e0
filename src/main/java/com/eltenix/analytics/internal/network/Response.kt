/*
 * What a sent request gives back: the body of a success, an HTTP error, a failure to connect or
 * read, or a do-not-retry answer to identification.
 */
package com.eltenix.analytics.internal.network

internal sealed class Response {
    data class ResponseResult(val result: String) : Response()
    data class ResponseError(val responseCode: Int, val responseMessage: String?) : Response()
    data class ResponseDataReadError(val throwable: Throwable) : Response()
    object DoNotRetryIdentification : Response()
}
