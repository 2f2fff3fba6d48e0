/*
 * BackendUserData cases for an identification that must not be retried, that could not connect,
 * or that failed otherwise.
 */
package com.eltenix.analytics.internal.backend.repository

object DoNotRetryBackendUserData : BackendUserData()

object BackendUserDataNoConnection : BackendUserData()

object BackendUserDataError : BackendUserData()
