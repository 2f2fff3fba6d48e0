/*
 * INetwork on java.net.HttpURLConnection: a POST with its query parameters, the content as a JSON
 * body and the request identifier as a header. A 2xx answer gives its body, any other code an
 * error, and a failure to connect or read the exception.
 */
package com.eltenix.analytics.internal.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * timeoutMillis is used as both the connect and the read timeout. Each post makes a new
 * PostRequest, so no two requests share a builder.
 */
internal class Network(private val timeoutMillis: Int = 15_000) : INetwork {
    override fun post(url: String): IRequestBuilder = PostRequest(url, timeoutMillis)

    companion object {
        const val REQUEST_ID_HEADER = "X-Request-ID"
    }
}

/**
 * The builder and the request are one object: build returns this, so send uses whatever the
 * setters last stored, and calling send again sends the request again.
 */
private class PostRequest(private val url: String, private val timeoutMillis: Int) : IRequestBuilder, IRequest {
    private val query = StringBuilder()
    private var content = ""
    private var requestIdentifier: String? = null

    override fun setQueryParam(key: String, value: String) {
        // The first parameter starts the query with ?, and later ones use &. Keys and values are
        // form-encoded as UTF-8, so a space becomes +; setQueryParam("appId", "app-1") gives
        // ?appId=app-1.
        query.append(if (query.isEmpty()) "?" else "&")
            .append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"))
    }

    override fun setContent(content: String) {
        this.content = content
    }

    override fun setRequestIdentifier(identifier: String) {
        requestIdentifier = identifier
    }

    override fun build(): IRequest = this

    override fun send(): Response {
        var connection: HttpURLConnection? = null
        return try {
            // The query is appended to the URL exactly as it stands.
            connection = URL(url + query).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            requestIdentifier?.let { connection.setRequestProperty(Network.REQUEST_ID_HEADER, it) }
            // Kotlin's toByteArray encodes as UTF-8, which matches the charset in the header;
            // responseCode then waits for the answer.
            connection.outputStream.use { it.write(content.toByteArray()) }
            val code = connection.responseCode
            // The body is read only for codes 200 to 299; any other code gives the code and the
            // status text without reading the error body.
            if (code in 200..299) {
                Response.ResponseResult(connection.inputStream.bufferedReader().use { it.readText() })
            } else {
                Response.ResponseError(code, connection.responseMessage)
            }
        } catch (e: IOException) {
            // Refused connections, timeouts and a malformed URL all arrive here as IOException;
            // other exceptions are not caught.
            Response.ResponseDataReadError(e)
        } finally {
            // The connection is disconnected on every path; it is still null if building the URL
            // failed.
            connection?.disconnect()
        }
    }
}
