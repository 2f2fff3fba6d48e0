/*
 * BackendUserData case carrying an integer response and a nullable message.
 */
package com.eltenix.analytics.internal.backend.repository

data class BackendUserDataErrorWithResponse(val response: Int, val message: String?): BackendUserData()
