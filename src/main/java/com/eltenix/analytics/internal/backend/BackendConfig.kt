/*
 * Outcome of a config request: the configuration object the back end sent, or ConfigErr.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

sealed class BackendConfig

data class ConfigResult(val configuration: JSONObject) : BackendConfig()

object ConfigErr : BackendConfig()
