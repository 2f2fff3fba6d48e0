/*
 * Turns the back end's answers into the module's types.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig

internal interface IJsonParser {
    fun parseConfig(json: String): BackendConfig
    fun parseBackendUserData(json: String): BackendUserData
    fun parseRemoteConfig(json: String): RemoteConfigSealedClass
    fun parseAbTestOffer(json: String): AbTestOffer
}
