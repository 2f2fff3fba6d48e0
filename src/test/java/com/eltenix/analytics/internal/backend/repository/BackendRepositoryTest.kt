/*
 * BackendRepository joined to the real Network, ContentBuilder, JsonParser and HostResolver,
 * against an HTTP server on localhost. A host under /blocked answers 451.
 */
package com.eltenix.analytics.internal.backend.repository

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigResult
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.network.Network
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Application context and, in the last test, a shadow
 * ConnectivityManager.
 */
@RunWith(RobolectricTestRunner::class)
class BackendRepositoryTest {

    /**
     * One record is kept per HTTP exchange: the path, the raw query, the body text and the
     * X-Request-ID header.
     */
    private class Received(val path: String, val query: String?, val body: String, val requestId: String?)

    /**
     * The server's handler thread appends to this list, so appends are synchronized. Each entry is
     * added before the response is sent, so a request is already recorded by the time its call
     * returns.
     */
    private val received = mutableListOf<Received>()
    /**
     * answer picks the status and body for each path; the default is 200 with {}, and tests
     * replace it before making their calls.
     */
    private var answer: (String) -> Pair<Int, String> = { 200 to "{}" }
    /**
     * Port 0 lets the system choose a free port. JUnit makes a new instance for each test, so each
     * test starts its own server and stops it in stop.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().decodeToString()
            synchronized(received) {
                received += Received(path, exchange.requestURI.query, body, exchange.requestHeaders.getFirst("X-Request-ID"))
            }
            // Any path starting with /blocked gets 451 with no body before answer is consulted, so
            // a test's answer can never override it.
            val (code, text) = if (path.startsWith("/blocked")) 451 to "" else answer(path)
            val bytes = text.toByteArray()
            // HttpServer takes -1 as the length of an empty body and a fixed length otherwise.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val host = "http://127.0.0.1:${server.address.port}"
    /**
     * A free port is bound and then closed, so nothing listens at refusedHost and connecting to it
     * fails.
     */
    private val refusedHost = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every request body must carry the events array along with deviceIdentifier device-1 and
     * eltenixId 7.
     */
    private val message = BackendMessage("""{"events":[]}""", Identifiers("device-1", 7))

    /**
     * A 2-second timeout keeps failing cases short. The default resolver has only the test server
     * and no fallback.
     */
    private fun repository(resolver: IHostResolver = HostResolver(host, listOf())) =
        BackendRepository(Network(2_000), ContentBuilder(), JsonParser(), resolver, context)

    @After
    fun stop() = server.stop(0)

    @Test
    fun requestConfigGivesTheConfiguration() {
        answer = { 200 to """{"sessionTimeout":300}""" }
        // The configuration is the answer object itself, so sessionTimeout reads back as 300.
        val config = repository().requestConfig("app-1", message) as ConfigResult
        assertEquals(300, config.configuration.getInt("sessionTimeout"))
        // single also checks that exactly one request was sent, with no retry.
        val request = received.single()
        assertEquals("/v2/analytics/config", request.path)
        // appId travels as a query parameter, not in the body.
        assertEquals("appId=app-1", request.query)
        val body = JSONObject(request.body)
        assertEquals("device-1", body.getString("deviceIdentifier"))
        assertEquals(7L, body.getLong("eltenixId"))
        // The data's own fields stay in the body beside the added identifiers.
        assertEquals(0, body.getJSONArray("events").length())
    }

    @Test
    fun requestBackendUserDataGivesTheAssignedId() {
        answer = { 200 to """{"eltenixId":12,"eltenixIdTimestamp":1700}""" }
        // UserIdentifications is a data class, so equality compares both the id and the timestamp.
        assertEquals(UserIdentifications(12, 1700), repository().requestBackendUserData("app-1", message))
        assertEquals("/v2/analytics/identification", received.single().path)
    }

    @Test
    fun requestABTestConfigGivesTheRemoteConfig() {
        // parameters and conditions arrive as JSON objects, not strings, which checks that the
        // parser keeps them as text.
        answer = {
            200 to """{"experimentsVersion":2,"remoteVersion":4,
                "parameters":[{"key":"difficulty","values":{"value":"hard"}}],
                "defaults":{"difficulty":"easy"},
                "experiments":[{"experimentId":101,"creationDate":1,"updateDate":2,"completionDate":0,
                    "isTesting":true,"parameters":{"difficulty":["hard"]},"conditions":{}}]}"""
        }
        val config = repository().requestABTestConfig("app-1", message) as RemoteConfig
        assertEquals(2L, config.experimentsVersion)
        assertEquals(4L, config.remoteVersion)
        assertEquals(listOf(Parameter("difficulty", mapOf("value" to "hard"))), config.remoteParameters.parameters)
        assertEquals(mapOf<String, Any>("difficulty" to "easy"), config.defaultParameters.defaults)
        val experiment = config.abExperiments.single()
        assertEquals(101L, experiment.experimentId)
        assertTrue(experiment.isTesting)
        // The experiment's parameters come back as compact JSON text, without the whitespace of
        // the answer.
        assertEquals("""{"difficulty":["hard"]}""", experiment.parameters)
        assertEquals("/v2/remoteconfig/get", received.single().path)
    }

    @Test
    fun requestABTestOfferGivesTheGroups() {
        answer = { 200 to """{"experiments":[{"id":101,"group":"control"},{"id":102,"group":"rich"}]}""" }
        val offer = repository().requestABTestOffer("app-1", message) as InvolvedExperiments
        assertEquals(listOf(InvolvedExperiment(101, "control"), InvolvedExperiment(102, "rich")), offer.involvedExperiments)
        assertEquals("/v2/remoteconfig/offer", received.single().path)
    }

    @Test
    fun sendAnalyticsCarriesTheRequestIdentifier() {
        // A 200 answer whose body is {} counts as Success.
        assertSame(AnalyticsReport.Success, repository().sendAnalytics("app-1", message, "report-1"))
        val request = received.single()
        assertEquals("/v2/analytics/report", request.path)
        // The reportUuid reaches the server in the X-Request-ID header.
        assertEquals("report-1", request.requestId)
    }

    @Test
    fun sendVerifyReceiptReadsTheStatus() {
        // Status 0 maps to valid and 1 to not valid; another number such as 7 maps to a server
        // error, and unparsable text maps to an internal error. The map keeps the order of its
        // entries.
        val statuses = mapOf(
            """{"status":0,"verificationResult":"ok"}""" to DTDReceiptStatus.ReceiptValid,
            """{"status":1}""" to DTDReceiptStatus.ReceiptNotValid,
            """{"status":7}""" to DTDReceiptStatus.ReceiptServerError,
            "{status" to DTDReceiptStatus.ReceiptInternalError,
        )
        statuses.forEach { (text, status) ->
            answer = { 200 to text }
            // The answer text is the assertion message, so a failure names the case that broke.
            assertEquals(text, status, repository().sendVerifyReceipt("app-1", message).status)
        }
        answer = { 200 to """{"status":0,"verificationResult":"ok"}""" }
        assertEquals("ok", repository().sendVerifyReceipt("app-1", message).verificationResult)
        // last is used because every call in this test was recorded.
        assertEquals("/v2/verify/payment", received.last().path)
    }

    @Test
    fun httpErrorsGiveEachRequestsErrorValue() {
        // Every path gets 500 with an empty body.
        answer = { 500 to "" }
        val repository = repository()
        assertSame(ConfigErr, repository.requestConfig("app-1", message))
        // Identification keeps the code and the status text; the JDK server sends "Internal Server
        // Error" as the text for 500.
        assertEquals(BackendUserDataErrorWithResponse(500, "Internal Server Error"), repository.requestBackendUserData("app-1", message))
        assertSame(RemoteConfigErr, repository.requestABTestConfig("app-1", message))
        assertSame(OfferErr, repository.requestABTestOffer("app-1", message))
        assertSame(AnalyticsReport.Error, repository.sendAnalytics("app-1", message, "report-1"))
        // An HTTP error from the back end gives ReceiptServerError, while failing to reach any
        // host gives ReceiptInternalError, as the last test but one shows.
        assertEquals(DTDReceiptStatus.ReceiptServerError, repository.sendVerifyReceipt("app-1", message).status)
        // Six calls produce six requests, so a 500 from the only host is not retried.
        assertEquals(6, received.size)
    }

    @Test
    fun malformedAnswersGiveEachRequestsErrorValue() {
        // A 200 with text that is not JSON reaches the parser. Identification gives
        // BackendUserDataError here, unlike the response-carrying error it gives for an HTTP 500.
        answer = { 200 to "not json" }
        val repository = repository()
        assertSame(ConfigErr, repository.requestConfig("app-1", message))
        assertSame(BackendUserDataError, repository.requestBackendUserData("app-1", message))
        assertSame(RemoteConfigErr, repository.requestABTestConfig("app-1", message))
        assertSame(OfferErr, repository.requestABTestOffer("app-1", message))
    }

    @Test
    fun refusedOrBlockedPrimaryMovesToTheFallback() {
        // The primary refuses connections, and the test server is the fallback.
        val refused = HostResolver(refusedHost, listOf(host))
        assertSame(AnalyticsReport.Success, repository(refused).sendAnalytics("app-1", message, "report-1"))
        // After success the resolver stays on the fallback and does not go back to the primary.
        assertEquals(host, refused.currentHost())
        // The refused host recorded nothing, and the same request identifier was sent after the
        // switch.
        assertEquals("report-1", received.single().requestId)

        // The primary is the same server under /blocked, so its 451 answer must also cause a
        // switch.
        val blocked = HostResolver("$host/blocked", listOf(host))
        answer = { 200 to """{"sessionTimeout":300}""" }
        assertTrue(repository(blocked).requestConfig("app-1", message) is ConfigResult)
        // drop(1) skips the report sent earlier. The blocked path is tried first, then the
        // fallback; each host string is used as a prefix for /v2/analytics/config.
        assertEquals(listOf("/blocked/v2/analytics/config", "/v2/analytics/config"), received.drop(1).map { it.path })
    }

    @Test
    fun allHostsDownGiveTheFallbackValues() {
        // Both hosts fail, one by refusing connections and the other with 451.
        val repository = repository(HostResolver(refusedHost, listOf("$host/blocked")))
        assertSame(ConfigErr, repository.requestConfig("app-1", message))
        // Even though the last host answered 451, identification gives the plain
        // BackendUserDataError and not the error that carries a response.
        assertSame(BackendUserDataError, repository.requestBackendUserData("app-1", message))
        assertSame(RemoteConfigErr, repository.requestABTestConfig("app-1", message))
        assertSame(OfferErr, repository.requestABTestOffer("app-1", message))
        assertSame(AnalyticsReport.Error, repository.sendAnalytics("app-1", message, "report-1"))
        assertEquals(DTDReceiptStatus.ReceiptInternalError, repository.sendVerifyReceipt("app-1", message).status)
    }

    @Test
    fun noNetworkGivesTheFallbackWithoutSwitchingHosts() {
        // Granting ACCESS_NETWORK_STATE lets the connectivity state be read; a null active network
        // stands for no connection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val resolver = HostResolver(refusedHost, listOf(host))
        assertSame(ConfigErr, repository(resolver).requestConfig("app-1", message))
        // The resolver did not move and no request reached the server, so with no network neither
        // host is tried.
        assertEquals(refusedHost, resolver.currentHost())
        assertTrue(received.isEmpty())
    }
}
