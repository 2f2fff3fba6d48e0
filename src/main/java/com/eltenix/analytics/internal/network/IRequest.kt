/*
 * A built request, sent once per call.
 */
package com.eltenix.analytics.internal.network

internal interface IRequest {
    fun send(): Response
}
