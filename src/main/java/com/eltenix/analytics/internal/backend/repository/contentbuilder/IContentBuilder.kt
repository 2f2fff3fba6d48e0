/*
 * Builds a request's JSON body from its data and the device's Identifiers.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers

internal interface IContentBuilder {
    fun getContent(data: String, id: Identifiers): String
}
