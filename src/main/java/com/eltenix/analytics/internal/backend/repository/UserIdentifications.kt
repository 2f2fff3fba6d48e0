/*
 * BackendUserData case with what the back end assigned to the device: its eltenixId and the
 * time of that, as the deviceIdentifiers table keeps them.
 */
package com.eltenix.analytics.internal.backend.repository

data class UserIdentifications(
    val eltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null,
) : BackendUserData()
