package com.norvario.core.base.coordinators

import android.util.Pair
import com.norvario.core.features.word_game.WordGameFeed
import com.norvario.core.models.FormFeed
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.msebera.android.httpclient.StatusLine
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.client.methods.HttpUriRequest
import cz.msebera.android.httpclient.client.utils.URIBuilder
import cz.msebera.android.httpclient.impl.client.HttpClients
import cz.msebera.android.httpclient.message.BasicNameValuePair
import cz.msebera.android.httpclient.util.EntityUtils
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import java.util.concurrent.Executors

/**
 * Sends the app's requests to its backend, off the main thread; results reach the delegate on
 * that background thread. The backend address that the code names is replaced by the setting
 * backendUrl, so every request goes to the backend that the app is pointed at.
 */
class APICoordinator private constructor() {
    /** The scheme, host and port that take the place of those in every backend URL. */
    var backendUrl: String? = null

    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /** The typed backend API on Retrofit; the screens that use it name its methods. */
    interface API {
        /** The word game at the path under the base URL. */
        @GET("{path}")
        suspend fun getWordGame(@Path("path", encoded = true) path: String, @Header("x-api-key") apiKey: String): Internal<WordGameFeed>

        /** The form feed of the ID, under the base's /public/. */
        @GET("{id}")
        suspend fun getForm(@Path("id") feedID: String): FormFeed
    }

    /** A backend answer that wraps its content in data. */
    class Internal<T>(val data: T?)

    companion object {
        @JvmField
        val instance = APICoordinator()

        @JvmStatic
        fun getInstance(): APICoordinator = instance

        @JvmStatic
        fun createAPI(baseUrl: String): API = Retrofit.Builder()
            .baseUrl(instance.route(baseUrl))
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(API::class.java)
    }

    fun route(url: String): String =
        backendUrl?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url

    /**
     * Posts the params as a form, with the header; the delegate receives the status line and body.
     */
    fun POST(
        url: String,
        delegate: ReturnDelegate<Pair<StatusLine, String>>,
        header: Pair<String, String>,
        params: ArrayList<Pair<String, String>>
    ) {
        val post = HttpPost(route(url))
        post.entity = UrlEncodedFormEntity(params.map { BasicNameValuePair(it.first, it.second) }, "UTF-8")
        send(post, header, delegate) { status, body -> Pair(status, body) }
    }

    /**
     * Gets the URL with the params, and the app ID when there is one, in its query; the delegate
     * receives the body, or an error for a status that is not a success.
     */
    fun GET(
        url: String,
        delegate: ReturnDelegate<String>,
        header: Pair<String, String>,
        params: ArrayList<Pair<String, String>>,
        appID: String?
    ) {
        val uri = URIBuilder(route(url))
        params.forEach { uri.addParameter(it.first, it.second) }
        appID?.let { uri.addParameter("appID", it) }
        send(HttpGet(uri.build()), header, delegate) { status, body ->
            if (status.statusCode >= 300) throw IllegalStateException("HTTP ${status.statusCode}")
            body
        }
    }

    private fun <T> send(
        request: HttpUriRequest,
        header: Pair<String, String>,
        delegate: ReturnDelegate<T>,
        result: (StatusLine, String) -> T
    ) {
        request.addHeader(header.first, header.second)
        executor.execute {
            val value = try {
                HttpClients.createDefault().use { client ->
                    client.execute(request).use { response ->
                        result(response.statusLine, response.entity?.let { EntityUtils.toString(it, "UTF-8") } ?: "")
                    }
                }
            } catch (e: Exception) {
                delegate.error(e.message ?: e.toString())
                return@execute
            }
            delegate.receive(value)
        }
    }
}
