/*
 * Immutable value pairing a data string with an Identifiers value.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.Identifiers

data class BackendMessage(
    val data: String,
    val id: Identifiers,
)
