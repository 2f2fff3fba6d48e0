/*
 * The ids a request carries, named as the deviceIdentifiers table names them; eltenixId is null
 * until the back end has assigned one.
 */
package com.eltenix.analytics.internal.backend

data class Identifiers(
    val deviceIdentifier: String,
    val eltenixId: Long? = null,
)
