/*
 * Sends each backend request as a POST to the host that hostResolver currently names, and turns
 * the network Response into a typed result. Every public request method gives
 * executeWithHostFallback two lambdas: one builds a request for a given host, the other maps the
 * Response. It then passes the Result to unwrapOrLog with its own fallback value. Connection
 * failures and HTTP 451 move the resolver to its next host and resend through the same lambdas. A
 * confirmed lack of internet fails at once, and any other response clears the resolver's
 * exhaustion mark and reaches the handler. The host state lives in hostResolver and is shared by
 * all of these calls.
 */
package com.eltenix.analytics.internal.backend.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentBuilder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.IRequestBuilder
import com.eltenix.analytics.internal.network.Response

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import org.json.JSONObject

/**
 * Only hasInternet uses context, through classifyResponse, to tell a dead connection from a
 * failing host.
 */
internal class BackendRepository(
    private val network: INetwork,
    private val contentBuilder: IContentBuilder,
    private val jsonParser: IJsonParser,
    private val hostResolver: IHostResolver,
    private val context: Context
) : IBackendRepository {

    override fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass {
        // The build lambda runs once per attempt, so when a ConnectException on the first host
        // leads to a switch, it runs again with the next host.
        return unwrapOrLog(executeWithHostFallback({ host ->
            network.post(host + getAbTestConfigPoint()).also { b ->
                b.setQueryParam("appId", appId)
                // The content is rebuilt from message.data and message.id on every attempt, not
                // reused from the failed one.
                b.setContent(contentBuilder.getContent(message.data, message.id))
            }
        }) { response ->
            val result = when (response) {
                is Response.ResponseResult -> jsonParser.parseRemoteConfig(response.result)
                is Response.ResponseError -> {
                    // The handler always wraps its value in Result.success, so the fallback given
                    // to unwrapOrLog is used only when executeWithHostFallback itself fails.
                    Logger.error("[Backend Module] " + response.responseCode + " " + response.responseMessage)
                    RemoteConfigErr
                }
                else -> RemoteConfigErr
            }
            Result.success(result)
        }) { RemoteConfigErr }
    }

    private fun getAbTestConfigPoint(): String {
        // The path is appended to the host string with no separator added.
        return "/v2/remoteconfig/get"
    }

    private fun getAbTestOfferPoint(): String {
        return "/v2/remoteconfig/offer"
    }

    override fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer {
        return unwrapOrLog(executeWithHostFallback({ host ->
            network.post(host + getAbTestOfferPoint()).also { b ->
                b.setQueryParam("appId", appId)
                b.setContent(contentBuilder.getContent(message.data, message.id))
            }
        }) { response ->
            val result = when (response) {
                is Response.ResponseResult -> jsonParser.parseAbTestOffer(response.result)
                is Response.ResponseError -> {
                    Logger.error("[Backend Module] " + response.responseCode + " " + response.responseMessage)
                    OfferErr
                }
                else -> OfferErr
            }
            Result.success(result)
        }) { OfferErr }
    }

    /**
     * Unlike the other requests, this one keeps several failure kinds apart, so the caller can
     * tell a lost connection from an HTTP error or a do-not-retry answer.
     */
    override fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData {
        return unwrapOrLog(executeWithHostFallback({ host ->
            network.post(host + getIdentificationPoint()).also { b ->
                b.setQueryParam("appId", appId)
                b.setContent(contentBuilder.getContent(message.data, message.id))
            }
        }) { response ->
            val result = when (response) {
                is Response.ResponseResult -> jsonParser.parseBackendUserData(response.result)
                is Response.DoNotRetryIdentification -> DoNotRetryBackendUserData
                is Response.ResponseDataReadError -> BackendUserDataNoConnection
                is Response.ResponseError -> BackendUserDataErrorWithResponse(
                    response.responseCode,
                    response.responseMessage
                )
                else -> BackendUserDataError
            }
            Result.success(result)
        }) { BackendUserDataError }
    }

    private fun getIdentificationPoint(): String {
        return "/v2/analytics/identification"
    }

    override fun requestConfig(appId: String, message: BackendMessage): BackendConfig {
        return unwrapOrLog(executeWithHostFallback({ host ->
            network.post(host + getConfigEndPoint()).also { b ->
                b.setQueryParam("appId", appId)
                b.setContent(contentBuilder.getContent(message.data, message.id))
            }
        }) { response ->
            val result = when (response) {
                is Response.ResponseResult -> jsonParser.parseConfig(response.result)
                is Response.ResponseError -> {
                    Logger.error("[Backend Module] " + response.responseCode + " " + response.responseMessage)
                    ConfigErr
                }
                else -> ConfigErr
            }
            Result.success(result)
        }) { ConfigErr }
    }

    private fun getConfigEndPoint(): String {
        return "/v2/analytics/config"
    }

    override fun sendAnalytics(
        appId: String,
        message: BackendMessage,
        reportUuid: String
    ): AnalyticsReport {
        return unwrapOrLog(executeWithHostFallback({ host ->
            network.post(host + getAnalyticsEndPoint()).also { b ->
                b.setQueryParam("appId", appId)
                b.setContent(contentBuilder.getContent(message.data, message.id))
                // The same reportUuid is sent on every retry, including retries on fallback hosts.
                b.setRequestIdentifier(reportUuid)
            }
        }) { response ->
            val result = when (response) {
                is Response.ResponseResult -> AnalyticsReport.Success
                is Response.ResponseError -> {
                    Logger.error(
                        "[Backend Module] Failed to send Report [" + reportUuid + "] with status code: " + response.responseCode + " " + response.responseMessage,
                        null
                    )
                    AnalyticsReport.Error
                }
                is Response.ResponseDataReadError -> {
                    // This is a read failure that was not classified as a connection error, so no
                    // other host was tried for it.
                    Logger.error(
                        "[Backend Module] Report [" + reportUuid + "] submission failed: " + response.throwable.message
                    )
                    AnalyticsReport.Error
                }
                else -> AnalyticsReport.Error
            }
            Result.success(result)
        }) { AnalyticsReport.Error }
    }

    private fun getAnalyticsEndPoint(): String {
        return "/v2/analytics/report"
    }

    override fun sendVerifyReceipt(
        appId: String,
        message: BackendMessage
    ): DTDVerifyResponse {
        return unwrapOrLog(executeWithHostFallback({ host ->
            network.post(host + getVerifyPaymentEndPoint()).also { b ->
                b.setQueryParam("appId", appId)
                b.setContent(contentBuilder.getContent(message.data, message.id))
            }
        }) { response ->
            try {
                val result = when (response) {
                    is Response.ResponseResult -> {
                        val json = JSONObject(response.result)
                        // getLong throws if "status" is missing or not numeric, and the catch
                        // below turns that into ReceiptInternalError.
                        val status = json.getLong("status")
                        // isNull is true both for an absent key and for a JSON null, and either
                        // case gives an empty string.
                        val verificationResult = if (json.isNull("verificationResult")) "" else json.getString(
                            "verificationResult"
                        )
                        val verifyResponse =
                            DTDVerifyResponse(getReceiptStatus(status), verificationResult)
                        Logger.info("[Backend Module] Receipt verification result: \n\t$verifyResponse")
                        verifyResponse
                    }
                    is Response.ResponseError -> {
                        // Only the code is logged here, not the response message.
                        Logger.error("[Backend Module] Failed to send receipt, status code: " + response.responseCode)
                        DTDVerifyResponse(
                            DTDReceiptStatus.ReceiptServerError,
                            null
                        )
                    }
                    else -> {
                        Logger.error("[Backend Module] Failed to send receipt")
                        DTDVerifyResponse(
                            DTDReceiptStatus.ReceiptInternalError,
                            null
                        )
                    }
                }
                Result.success(result)
            } catch (e: Exception) {
                // Any exception while reading the response still yields a success Result, so the
                // fallback given to unwrapOrLog is not used for it.
                Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", e)
                Result.success(
                    DTDVerifyResponse(
                        DTDReceiptStatus.ReceiptInternalError,
                        null
                    )
                )
            }
        }) {
            // This is used when there was no internet or every host was used up.
            DTDVerifyResponse(
                DTDReceiptStatus.ReceiptInternalError,
                null
            )
        }
    }

    private fun getVerifyPaymentEndPoint(): String {
        return "/v2/verify/payment"
    }

    private fun getReceiptStatus(status: Long): DTDReceiptStatus {
        // For example, status 1 maps to ReceiptNotValid, while 2 and any unlisted value such as 5
        // map to ReceiptServerError.
        return when (status) {
            0L -> DTDReceiptStatus.ReceiptValid
            1L -> DTDReceiptStatus.ReceiptNotValid
            2L -> DTDReceiptStatus.ReceiptServerError
            else -> DTDReceiptStatus.ReceiptServerError
        }
    }

    // ── Sealed class for response classification ──

    sealed class ResponseAction {
        /**
         * Proceed hands the response to the caller's handler unchanged.
         */
        object Proceed : ResponseAction()
        /**
         * ex becomes the failure of the whole call if the resolver has no host left.
         */
        data class Retry(val ex: Throwable) : ResponseAction()
        /**
         * NoInternet ends the call without trying another host.
         */
        object NoInternet : ResponseAction()
    }

    // ── Response classification ──

    private fun classifyResponse(response: Response): ResponseAction {
        // Connection errors: no internet or retryable connection error
        if (response is Response.ResponseDataReadError) {
            // hasInternet returns null when the permission is missing or the check throws. Only an
            // explicit false stops the call, and null goes on to the exception test.
            if (hasInternet(context) == false) {
                return ResponseAction.NoInternet
            }
            // If the read error is not a network failure, it falls through to Proceed and the
            // handler sees it.
            if (isConnectionError(response.throwable)) {
                return ResponseAction.Retry(response.throwable)
            }
        }
        // HTTP 451: treat the host as unavailable
        if (response is Response.ResponseError && response.responseCode == 451) {
            // Its message is what unwrapOrLog logs as a warning if no host is left.
            return ResponseAction.Retry(Throwable("Host is unavailable (451 Unavailable For Legal Reasons)"))
        }
        return ResponseAction.Proceed
    }

    // Walks the cause chain (at most 20 levels, stopping on cycles) looking for a network failure
    private fun isConnectionError(e: Throwable): Boolean {
        // seen.add returns false for a throwable already visited, which ends the loop on a cause
        // cycle.
        val seen = LinkedHashSet<Throwable>()
        var current: Throwable? = e
        var depth = 20
        while (current != null && depth > 0 && seen.add(current)) {
            // Subclasses match too; for example, an IOException whose cause is an
            // SSLHandshakeException returns true at the second level.
            when (current) {
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is SocketTimeoutException,
                is InterruptedIOException,
                is SocketException,
                is SSLException,
                is ProtocolException -> return true
            }
            current = current.cause
            depth--
        }
        return false
    }

    // ── Retry on next host ──

    private fun <T> retryOnNextHost(
        failedHost: String,
        buildRequest: (host: String) -> IRequestBuilder,
        handleResponse: (response: Response) -> Result<T>,
        e: Throwable
    ): Result<T> {
        // The failed host is passed so the resolver can tell whether it is still current.
        val switchResult = hostResolver.switchToNextHost(failedHost)
        return when (switchResult) {
            is HostSwitchResult.Switched -> {
                Logger.info("[Backend Module] Switched from ${switchResult.from} to ${switchResult.to}")
                // The retry re-enters executeWithHostFallback, so the recursion depth is bounded
                // only by when the resolver reports Exhausted.
                executeWithHostFallback(buildRequest, handleResponse)
            }
            is HostSwitchResult.AlreadySwitched -> {
                // The retry goes to whatever currentHost now returns, and no switch is logged.
                executeWithHostFallback(buildRequest, handleResponse)
            }
            is HostSwitchResult.Exhausted -> {
                // The error is logged only when markExhaustionIfNeeded returns true. Its wording
                // depends on whether any fallbacks were configured.
                if (hostResolver.markExhaustionIfNeeded()) {
                    Logger.error(
                        if (hostResolver.hasFallbacks) {
                            "[Backend Module] No more fallback hosts available"
                        } else {
                            "[Backend Module] Primary host unavailable"
                        }
                    )
                }
                // The failure carries the exception from the last host tried.
                Result.failure(e)
            }
        }
    }

    // ── Executor with host fallback ──

    private fun <T> executeWithHostFallback(
        buildRequest: (host: String) -> IRequestBuilder,
        handleResponse: (response: Response) -> Result<T>
    ): Result<T> {
        // The host is read afresh on each attempt, so a switch made by retryOnNextHost takes
        // effect on the recursive call.
        val host = hostResolver.currentHost()
        // The request is sent synchronously, and the caller's thread blocks until a Response comes
        // back.
        val response = buildRequest(host).build().send()
        return when (val action = classifyResponse(response)) {
            is ResponseAction.NoInternet -> {
                Result.failure(Throwable("[Backend Module] No internet connection"))
            }
            is ResponseAction.Retry -> {
                retryOnNextHost(host, buildRequest, handleResponse, action.ex)
            }
            is ResponseAction.Proceed -> {
                // Any non-451 HTTP error also counts as a reachable host here, so a 500 still
                // clears the exhaustion mark.
                hostResolver.clearExhaustion()
                handleResponse(response)
            }
        }
    }

    // ── Internet check ──

    fun hasInternet(context: Context): Boolean? {
        // This returns true, false or null. null means connectivity could not be checked, and
        // callers treat it differently from false.
        try {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_NETWORK_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val cm =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Without an active network, or without its capabilities, the answer is a definite
                // false.
                val net = cm.activeNetwork ?: return false
                val activeNetwork = cm.getNetworkCapabilities(net) ?: return false
                // Both capabilities are needed, so a network that claims internet but is not
                // validated returns false and ends the call as NoInternet.
                return activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            // Without ACCESS_NETWORK_STATE the state is unknown rather than offline.
            return null
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't check internet connection", e)
            return null
        }
    }

    // ── Unwrap Result or log failure ──

    private fun <T> unwrapOrLog(result: Result<T>, fallback: () -> T): T {
        if (result.isFailure) {
            // A failure whose exception has no message is not logged.
            result.exceptionOrNull()?.message?.let { Logger.warning("[Backend Module] $it") }
        }
        // A success returns its value; any failure returns the caller's fallback, so no exception
        // leaves this method through the Result.
        return if (result.exceptionOrNull() == null) result.getOrThrow() else fallback()
    }

}
