/*
 * What the back end knows of the user: identifications and user data.
 */
package com.eltenix.analytics.internal.backend.repository

data class SummaryBackendData(
    val userIdentifications: UserIdentifications,
    val userData: UserData,
)
