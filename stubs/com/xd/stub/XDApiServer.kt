// Stand-in for the XD API servers: a plain HTTP server on 127.0.0.1 that answers each path the
// SDK's own clients call, from the request it gets. start() points HostManager's setting at it.
package com.xd.stub

import com.sun.net.httpserver.HttpServer
import com.xd.intl.common.net.HostManager
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class StubRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val body: String,
    private val query: Map<String, String>
) {
    private val form: Map<String, String> by lazy { parseForm(body) }
    val json: JSONObject by lazy {
        try {
            JSONObject(body)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /** A value from the query, else the JSON body, else the form body. */
    fun param(name: String): String? =
        query[name] ?: (if (json.has(name)) json.get(name).toString() else null) ?: form[name]

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}

class StubResponse(val status: Int, val body: String)

object XDApiServer {
    private val routes = ConcurrentHashMap<String, (StubRequest) -> StubResponse>()
    private var server: HttpServer? = null

    /** Answers requests to that path (no query) with the handler's response. */
    fun route(path: String, handler: (StubRequest) -> StubResponse) {
        routes[path] = handler
    }

    fun ok(data: Any): StubResponse = StubResponse(200, JSONObject.wrap(data).toString())

    fun error(status: Int, code: Int, msg: String, data: Map<String, Any?> = emptyMap()): StubResponse =
        StubResponse(status, JSONObject().put("code", code).put("msg", msg)
            .put("data", JSONObject(data)).toString())

    /** Each area of the API teaches the server its paths here. */
    private fun registerRoutes() {
        CommonRoutes.register()
        AccountRoutes.register()
        PaymentRoutes.register()
    }

    /** Starts the server once and returns its base URL, which HostManager then uses. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { http ->
            http.createContext("/") { exchange ->
                val uri = exchange.requestURI
                val request = StubRequest(
                    exchange.requestMethod,
                    uri.path,
                    exchange.requestHeaders.mapValues { it.value.firstOrNull() ?: "" },
                    exchange.requestBody.readBytes().toString(Charsets.UTF_8),
                    parseForm(uri.rawQuery ?: "")
                )
                val response = routes[uri.path]?.invoke(request)
                    ?: error(404, 404, "no stand-in for ${uri.path}")
                val bytes = response.body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(response.status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            registerRoutes()
            http.start()
            server = http
        }
        val url = "http://127.0.0.1:${running.address.port}"
        System.setProperty(HostManager.HOST_SETTING, url)
        return url
    }
}

private fun parseForm(text: String): Map<String, String> = text.split('&')
    .filter { it.contains('=') }
    .associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
