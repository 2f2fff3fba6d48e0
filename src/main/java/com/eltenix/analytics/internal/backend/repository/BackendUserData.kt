/*
 * Sealed base type; BackendUserDataErrorWithResponse is one shown subtype.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class BackendUserData
