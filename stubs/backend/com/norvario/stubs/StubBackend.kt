package com.norvario.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine
 * that the tests and the start command run. It answers the app's requests from the JSON data in
 * stubs/backend/data: the manifests by app and key, the all-in-one logins, and any other file
 * under data/static by its path (the feeds that features name).
 */
class StubBackend(port: Int, private val data: File = File("stubs/backend/data")) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val json = Moshi.Builder().build()
    private val mapAdapter = json.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val (status, body) = try {
                    answer(it)
                } catch (e: Exception) {
                    500 to mapOf("error" to e.toString())
                }
                val bytes = (body as? String ?: json.adapter(Any::class.java).toJson(body)).toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    fun start(): StubBackend = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange): Pair<Int, Any?> {
        val path = exchange.requestURI.path
        val params = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.readBytes().decodeToString())
        if (path.startsWith("/bugsnag/")) return 202 to "{}"
        // The feeds under /public/ (form feeds) are open to all; everything else needs the key.
        if (exchange.requestHeaders.getFirst("x-api-key").isNullOrEmpty() && !path.startsWith("/public/")) return 403 to mapOf("error" to "No API key")
        if (path.startsWith("/billpay/")) return (load("billpay.json")[path.removePrefix("/billpay/")] as List<*>?)
            ?.firstOrNull { (it as Map<*, *>)["accountID"] == params["accountID"] }?.let { 200 to it }
            ?: (404 to mapOf("error" to "No account ${params["accountID"]} at $path"))
        return when (path) {
            "/prod/manifest" -> manifest(params["appID"], params["manifestKey"] ?: "main", params["manifestKey"])
            "/prod/allinone" -> load("allinone.json")[params["key"]].let { login ->
                if (login !is Map<*, *>) 404 to mapOf("error" to "Unknown key")
                else manifest(login["appID"] as String?, login["manifestKey"] as String, params["key"])
            }
            "/prod/paginatedBlog/" -> paginatedBlog(params)
            else -> File(data, "static$path").takeIf { it.isFile && exchange.requestMethod == "GET" }
                ?.let { 200 to it.readText() } ?: (404 to mapOf("error" to "Not found: $path"))
        }
    }

    /** The manifest of the app under the key, answered with the key that the app keeps. */
    private fun manifest(appID: String?, key: String, answeredKey: String?): Pair<Int, Any?> {
        val manifest = (load("manifests.json")[appID] as Map<*, *>?)?.get(key)
            ?: return 404 to mapOf("error" to "No manifest $key for app $appID")
        return 200 to mapOf("results" to mapOf("manifest" to manifest, "manifestKey" to answeredKey))
    }

    /**
     * A page of the entries of the blog under blogKey, sorted by date ("dateAsc" or "dateDesc"); an
     * empty answer for a blog that has nothing published.
     */
    private fun paginatedBlog(params: Map<String, String>): Pair<Int, Any?> {
        val entries = load("blogs.json")[params["blogKey"]] as List<*>? ?: return 200 to ""
        val sorted = entries.sortedBy { (it as Map<*, *>)["date"] as String }.let { if (params["sort"] == "dateDesc") it.reversed() else it }
        val limit = params["limit"]?.toInt() ?: 25
        return 200 to mapOf("entries" to sorted.drop(((params["page"]?.toInt() ?: 1) - 1) * limit).take(limit))
    }

    private fun load(name: String): Map<String, Any?> = mapAdapter.fromJson(File(data, name).readText())!!

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
