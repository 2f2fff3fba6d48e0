/*
 * Starts a POST request to a URL.
 */
package com.eltenix.analytics.internal.network

internal interface INetwork {
    fun post(url: String): IRequestBuilder
}
