package com.brinovia.feasyhome.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

/**
 * Requests to the app's server for the Kotlin screens. The base URL is the system property
 * "feasyhome.server" (default: the app's server), read on every call.
 */
object DeviceNetwork {

    private const val SERVER_PROPERTY = "feasyhome.server"
    private const val DEFAULT_SERVER = "https://api.server.example/home"

    private val client = OkHttpClient()

    /**
     * Asks for the URL of an agreement page in language [lang] ("en" or "cn"). Blocking: call it
     * off the main thread. Returns null when the server cannot be reached or answers with an HTTP
     * error.
     */
    fun getProtocol(params: ProtocolParams, lang: String): ProtocolResponse? {
        // The path is appended as text, so a base ending in "/" gives "//api". A malformed base
        // makes toHttpUrl throw.
        val url = (System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/api/protocol/url").toHttpUrl()
            .newBuilder()
            .addQueryParameter("product", params.product)
            .addQueryParameter("type", params.type.toString())
            .addQueryParameter("lang", lang)
            .build()
        try {
            // use closes the response on every path, the early return included.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    return null
                }
                // Text that is not an object, or lacks an int "code", throws JSONException, which
                // is not an IOException.
                val json = JSONObject(response.body!!.string())
                val data = json.optJSONObject("data")
                // A missing data object or url yields "" rather than null.
                return ProtocolResponse(json.getInt("code"), ProtocolData(data?.optString("url") ?: ""))
            }
        } catch (e: IOException) {
            return null
        }
    }
}
