/*
 * The example: builds BackendRepository as the library does and makes its six requests for the
 * sample app, printing each result. Robolectric is the Android host. Start the stand-in back end,
 * then: mvn -B test -Dtest=Example (-Dbackend.host=http://... for another host).
 */
package com.eltenix.analytics

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.HostResolver
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiments
import com.eltenix.analytics.internal.backend.repository.JsonParser
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.UserIdentifications
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.network.Network
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Application context that BackendRepository takes.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val repository = BackendRepository(
            Network(),
            ContentBuilder(),
            JsonParser(),
            HostResolver(System.getProperty("backend.host", "http://localhost:8080"), listOf()),
            RuntimeEnvironment.getApplication()
        )
        val appId = "sample-app"
        // ids starts without an eltenixId, so the first two request bodies carry only
        // deviceIdentifier, because ContentBuilder leaves out a null eltenixId.
        var ids = Identifiers(deviceIdentifier = "example-device")

        // Each message sends an empty data object, to which ContentBuilder adds the identifiers.
        println("config: ${repository.requestConfig(appId, BackendMessage("{}", ids))}")
        val user = repository.requestBackendUserData(appId, BackendMessage("{}", ids))
        println("identification: $user")
        // ids is replaced only after a successful identification; after any error value, the later
        // requests still go without an eltenixId. copy keeps deviceIdentifier.
        if (user is UserIdentifications) ids = ids.copy(eltenixId = user.eltenixId)

        // RemoteConfig's fields are printed one by one, and an error value is printed as it is.
        when (val remote = repository.requestABTestConfig(appId, BackendMessage("{}", ids))) {
            is RemoteConfig -> println(
                "remote config: experimentsVersion=${remote.experimentsVersion} remoteVersion=${remote.remoteVersion}" +
                        " parameters=${remote.remoteParameters.parameters} defaults=${remote.defaultParameters}" +
                        " experiments=${remote.abExperiments}"
            )
            else -> println("remote config: $remote")
        }
        when (val offer = repository.requestABTestOffer(appId, BackendMessage("{}", ids))) {
            is InvolvedExperiments -> println("offer: ${offer.involvedExperiments}")
            else -> println("offer: $offer")
        }
        // The report holds one event with the code ss, stamped with the current time in
        // milliseconds.
        val report = """{"events":[{"code":"ss","timestamp":${System.currentTimeMillis()}}]}"""
        // A random UUID serves as the report's request identifier, which Network sends in the
        // X-Request-ID header. Only the class name of the result is printed.
        println("report: ${repository.sendAnalytics(appId, BackendMessage(report, ids), UUID.randomUUID().toString())::class.simpleName}")
        // The receipt data carries orderId and receipt. The whole DTDVerifyResponse is printed,
        // status and verification result together.
        println("receipt: ${repository.sendVerifyReceipt(appId, BackendMessage("""{"orderId":"order-1","receipt":"sample"}""", ids))}")
    }
}
