/*
 * One remote-config value and where it comes from.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource

data class ConfigValue(
    val value: Any,
    val source: DTDRemoteConfigSource,
)
