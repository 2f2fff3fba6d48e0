/*
 * Holds a string-keyed map of default values and converts it to and from JSON text. fromJson
 * copies every top-level key of a JSON object into the map, and toString writes the entries back
 * into a new JSON object.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

class DefaultParameters(
    var defaults: Map<String, Any> = mapOf()
) {
    override fun toString(): String {
        val jsonObject = JSONObject()
        // Map keys are unique, so each accumulate call meets an absent key and stores the value
        // under it.
        defaults.forEach { entry ->
            jsonObject.accumulate(entry.key, entry.value)
        }
        return jsonObject.toString()
    }

    companion object {
        fun fromJson(remote: String): DefaultParameters {
            return DefaultParameters().apply {
                try {
                    // The map is filled completely before being assigned, so if parsing throws,
                    // defaults keeps its earlier empty map.
                    defaults = mutableMapOf<String, Any>().apply {
                        val remoteJSON = JSONObject(remote)
                        val iterator = remoteJSON.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            this[key] = remoteJSON.get(key)
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed input is only logged, and the caller still gets an instance with
                    // an empty map.
                    Logger.error("When trying to get json string from \n\t[DefaultParameters] class\nan Error has occurred:", e)
                }
            }
        }
    }
}
