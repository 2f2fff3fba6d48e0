/*
 * A request's body: the data JSON object with the device's Identifiers added.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers
import org.json.JSONObject

internal class ContentBuilder : IContentBuilder {
    override fun getContent(data: String, id: Identifiers): String =
        JSONObject(data).apply {
            put("deviceIdentifier", id.deviceIdentifier)
            id.eltenixId?.let { put("eltenixId", it) }
        }.toString()
}
