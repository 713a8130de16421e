/*
 * Runs APICoordinator against a local HttpServer. Once backendUrl points at that server, each
 * request keeps the path of the URL it was given but reaches the server, which logs the method,
 * URI, key header and body of each request in seen. Delegates write their outcome into results,
 * and TestApp.waitFor turns the main looper until the asynchronous answer lands.
 */
package com.norvario.core.base.coordinators

import android.util.Pair
import com.norvario.core.TestApp
import com.norvario.core.transactions.ReturnDelegate
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class APICoordinatorTest {
    private val api = APICoordinator.getInstance()
    private val seen = ArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address when
     * setting backendUrl.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            seen.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("x-api-key")} ${exchange.requestBody.readBytes().decodeToString()}")
            // Only /missing answers 404, so the third request must arrive as an error.
            val status = if (exchange.requestURI.path == "/missing") 404 else 200
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write("answer".toByteArray()) }
        }
        start()
    }
    private val results = ArrayList<String>()

    /**
     * Each delegate turns a received value into text through show, while any error is recorded as
     * just "error".
     */
    private fun <T> delegate(show: (T?) -> String) = object : ReturnDelegate<T>() {
        override fun receive(value: T?) { synchronized(results) { results.add(show(value)) } }
        override fun error(error: String) { synchronized(results) { results.add("error") } }
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun requestsCarryTheHeaderAndParamsToTheSettingsBackend() {
        api.backendUrl = "http://localhost:${server.address.port}"
        val header = Pair("x-api-key", "k1")
        api.POST("https://app.api.backend.example/prod/manifest", delegate { "${it!!.first.statusCode} ${it.second}" }, header, arrayListOf(Pair("appID", "a b")))
        TestApp.waitFor { results.size == 1 }
        // The fifth argument is appended as appID after the given params, giving page=1&appID=app7
        // in the query.
        api.GET("https://blogapi.example/feed/", delegate<String> { it!! }, header, arrayListOf(Pair("page", "1")), "app7")
        TestApp.waitFor { results.size == 2 }
        api.GET("https://blogapi.example/missing", delegate<String> { it!! }, header, arrayListOf(), null)
        TestApp.waitFor { results.size == 3 }

        assertEquals(listOf("200 answer", "answer", "error"), results)
        assertEquals("POST /prod/manifest k1 appID=a+b", seen[0])
        assertEquals("GET /feed/?page=1&appID=app7 k1 ", seen[1])
    }

    @Test
    fun anUnreachableBackendIsAnError() {
        // Nothing listens on port 1, so the POST fails before reaching the server and seen stays
        // empty.
        api.backendUrl = "http://localhost:1"
        api.POST("https://app.api.backend.example/prod/manifest", delegate { "answered" }, Pair("x-api-key", "k"), arrayListOf())
        TestApp.waitFor { results.isNotEmpty() }
        assertEquals(listOf("error"), results)
        assertTrue(seen.isEmpty())
    }
}
