/*
 * The back end's six requests, each answering its own result type or that type's error value.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig

internal interface IBackendRepository {
    fun requestConfig(appId: String, message: BackendMessage): BackendConfig
    fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData
    fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass
    fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer
    fun sendAnalytics(appId: String, message: BackendMessage, reportUuid: String): AnalyticsReport
    fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse
}
