/*
 * Mutable pair of a key and its string-keyed map of values.
 */
package com.eltenix.analytics.internal.backend.repository

data class Parameter(
    var key: String,
    var values: Map<String, Any>
)
