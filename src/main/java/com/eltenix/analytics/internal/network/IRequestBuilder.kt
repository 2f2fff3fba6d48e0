/*
 * Collects a request's query parameters, JSON content and request identifier, then builds it.
 */
package com.eltenix.analytics.internal.network

internal interface IRequestBuilder {
    fun setQueryParam(key: String, value: String)
    fun setContent(content: String)
    fun setRequestIdentifier(identifier: String)
    fun build(): IRequest
}
