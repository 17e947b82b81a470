// Stand-in for the Seldaro REST server, which cannot be had here. It answers the routes that the
// module's network classes call, from in-memory collections and a seed file, computing each answer
// from the request. It is not the product's server and holds none of its rules beyond what the
// callers need.
package com.seldaro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/** A request that the stand-in rejects: answered with [httpCode] and a JSON `{code, message}` body. */
class StubError(val httpCode: Int, val code: String, message: String) : Exception(message)

/** The stand-in server on [port] (0: a free port), with the data of [seedFile]. */
class StubServer(port: Int = 0, seedFile: File = File(System.getProperty("seldaro.stub.seed", "stubs/seed.json"))) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = ConcurrentHashMap<String, (JsonObject) -> JsonElement>()
    private val answered = ConcurrentHashMap<String, Pair<Int, String>>()
    val store = StubStore(seedFile)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        businessRoutes()
        businessSetupRoutes()
        customerRoutes()
        employeeRoutes()
        attendanceRoutes()
    }

    /** Serves POST [base] + [key] (for example `/api/store/` + `RETRIEVE_BUSINESS`) with [handler]. */
    fun route(base: String, key: String, handler: (JsonObject) -> JsonElement) {
        routes[base + key] = handler
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val idempotencyKey = exchange.requestHeaders.getFirst("Idempotency-Key")
        val (code, body) = idempotencyKey?.let { answered[path + "#" + it] } ?: run {
            val result = handle(path, exchange.requestBody.readBytes().decodeToString())
            if (idempotencyKey != null && result.first < 500) answered[path + "#" + idempotencyKey] = result
            result
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun handle(path: String, text: String): Pair<Int, String> = try {
        val handler = routes[path] ?: throw StubError(404, "unknown_route", "No route $path")
        val request = if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text) as? JsonObject
            ?: throw StubError(400, "bad_request", "Body is not a JSON object")
        synchronized(store) { 200 to handler(request).toString() }
    } catch (e: StubError) {
        e.httpCode to buildJsonObject { put("code", e.code); put("message", e.message ?: "") }.toString()
    } catch (e: Exception) {
        400 to buildJsonObject { put("code", "bad_request"); put("message", e.message ?: "Bad request") }.toString()
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** Starts the stand-in on the port given as first argument or `seldaro.stub.port` (default 8080). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("seldaro.stub.port", "8080").toInt()
    val server = StubServer(port).start()
    println("Seldaro REST stand-in listening on http://localhost:${server.port}")
}
