/*
 * Reads the back end's answers, with the field names the README's back-end API gives. Malformed
 * text, or a missing field, gives the error value of that answer's type.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigResult
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each of the four readers goes through parse, so a JSONException raised while reading turns the
 * whole answer into that type's error value rather than a partly filled result.
 */
internal class JsonParser : IJsonParser {

    /**
     * The whole answer object becomes the configuration without checking any field, so only text
     * that is not a JSON object gives ConfigErr.
     */
    override fun parseConfig(json: String): BackendConfig = parse(json, ConfigErr) { ConfigResult(it) }

    override fun parseBackendUserData(json: String): BackendUserData = parse(json, BackendUserDataError) {
        // Both fields are required: a missing eltenixId or eltenixIdTimestamp throws
        // JSONException, so parse returns BackendUserDataError.
        UserIdentifications(it.getLong("eltenixId"), it.getLong("eltenixIdTimestamp"))
    }

    override fun parseRemoteConfig(json: String): RemoteConfigSealedClass = parse(json, RemoteConfigErr) { obj ->
        RemoteConfig().apply {
            experimentsVersion = obj.getLong("experimentsVersion")
            remoteVersion = obj.getLong("remoteVersion")
            // Each parameter's values object becomes a map over its own keys, holding the values
            // as org.json returns them. For example,
            // {"key":"difficulty","values":{"value":"hard"}} gives Parameter("difficulty",
            // {"value" to "hard"}).
            remoteParameters = RemoteParameters(obj.getJSONArray("parameters").objects().map { p ->
                val values = p.getJSONObject("values")
                Parameter(p.getString("key"), values.keys().asSequence().associateWith { values.get(it) })
            })
            // The defaults object is turned back into text because DefaultParameters.fromJson
            // reads a string.
            defaultParameters = DefaultParameters.fromJson(obj.getJSONObject("defaults").toString())
            // The parameters and conditions of an experiment are kept as text; when the answer
            // gives them as objects, the test expects their compact JSON text, such as
            // {"difficulty":["hard"]}.
            abExperiments = obj.getJSONArray("experiments").objects().map {
                AbTestsExperiment(
                    experimentId = it.getLong("experimentId"),
                    creationDate = it.getLong("creationDate"),
                    updateDate = it.getLong("updateDate"),
                    completionDate = it.getLong("completionDate"),
                    isTesting = it.getBoolean("isTesting"),
                    parameters = it.getString("parameters"),
                    conditions = it.getString("conditions"),
                )
            }
        }
    }

    /**
     * The answer needs an experiments array whose entries each hold id and group; a missing array
     * or field gives OfferErr.
     */
    override fun parseAbTestOffer(json: String): AbTestOffer = parse(json, OfferErr) { obj ->
        InvolvedExperiments().apply {
            involvedExperiments = obj.getJSONArray("experiments").objects().map {
                InvolvedExperiment(it.getLong("id"), it.getString("group"))
            }
        }
    }

    /**
     * Only JSONException is caught and logged; any other exception thrown by read reaches the
     * caller.
     */
    private fun <T> parse(json: String, error: T, read: (JSONObject) -> T): T =
        try {
            read(JSONObject(json))
        } catch (e: JSONException) {
            Logger.error("[Backend Module] Can't parse the back end's answer", e)
            error
        }

    /**
     * Elements are read by index, so an element that is not an object throws JSONException; an
     * empty array gives an empty list.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
