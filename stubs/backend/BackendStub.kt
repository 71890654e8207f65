/*
 * Stand-in for the app's REST backend, the outside server behind https://api.example/app/ (Retrofit,
 * app.api.*) and https://api.service.example/app/ (the H5 native proxy). For tests and local runs only.
 * Covers: the auth, account and profile endpoints (AccountStore), the device, ride and telemetry
 * endpoints (RideStore), and a static file route with HTTP Range for firmware and video-pack downloads.
 * One JDK HTTP server on a free localhost port; all state is in memory. Replies use the app's envelope
 * {"code","msg","data"} (code 0 = success); HTTP errors carry the same envelope, whose msg is what the
 * app's SpringErrorBody reads.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A failed call: [status] is the HTTP status (200 for a business error), [code] the envelope code. */
class ApiError(val status: Int, val code: Int, override val message: String) : RuntimeException(message)

/** Throws a business error: HTTP 200 with a non-zero envelope code. */
fun fail(code: Int, msg: String): Nothing = throw ApiError(200, code, msg)

/** One matched request: the caller (for routes that need a token), the path parameters and the JSON body. */
class Call(val user: User?, val params: Map<String, String>, val body: JsonObject) {
    val me: User get() = user!!
}

/** A route under /app/; [pattern] is a path like "api/device/{sn}", [auth] asks for a valid Bearer token. */
class Route(val method: String, val pattern: String, val auth: Boolean, val handle: (Call) -> JsonElement)

class BackendStub {
    /** Guards the stores; while a caller holds it, requests wait at the backend unanswered. */
    val lock = Any()
    val accounts = AccountStore(lock)
    val rides = RideStore(lock)
    private val routes = accounts.routes() + rides.routes()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Every request received, as "METHOD /path", in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    fun start(port: Int = 0): BackendStub {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = pool
        http.createContext("/") { ex ->
            try {
                serve(ex)
            } catch (e: Exception) {
                runCatching { reply(ex, 500, envelope(500, "Internal Server Error: $e", JsonNull)) }
            } finally {
                ex.close()
            }
        }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The base URL to point the app at, e.g. http://localhost:41234/app/ */
    fun baseUrl(): String = "http://localhost:${server!!.address.port}/app/"

    private val streamed = ConcurrentHashMap.newKeySet<String>()

    /**
     * Serves [bytes] at baseUrl() + [path] (GET/HEAD, with Range), for firmware and video-pack downloads.
     * A [streamed] file's whole reply goes out chunked, with no Content-Length, as a server that streams it.
     */
    fun putFile(path: String, bytes: ByteArray, streamed: Boolean = false) {
        files[path.trim('/')] = bytes
        if (streamed) this.streamed += path.trim('/') else this.streamed -= path.trim('/')
    }

    fun fileUrl(path: String): String = baseUrl() + path.trim('/')

    private fun serve(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val rawPath = ex.requestURI.rawPath
        requests += "$method $rawPath"
        val segments = rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        if (segments.firstOrNull() != "app") return reply(ex, 404, envelope(404, "Not Found", JsonNull))
        val path = segments.drop(1)
        files[path.joinToString("/")]?.takeIf { method == "GET" || method == "HEAD" }?.let {
            if (path.joinToString("/") in streamed && method == "GET") {
                ex.sendResponseHeaders(200, 0)
                return ex.responseBody.write(it)
            }
            return serveFile(ex, it, method == "HEAD")
        }
        val matches = routes.mapNotNull { r -> match(r.pattern, path)?.let { r to it } }
        if (matches.isEmpty()) return reply(ex, 404, envelope(404, "Not Found", JsonNull))
        val (route, params) = matches.firstOrNull { it.first.method == method }
            ?: return reply(ex, 405, envelope(405, "Method Not Allowed", JsonNull))
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        try {
            val body = if (text.isBlank()) JsonObject(emptyMap()) else runCatching {
                Json.parseToJsonElement(text) as JsonObject
            }.getOrElse { throw ApiError(400, 400, "Bad Request: body is not a JSON object") }
            val data = synchronized(lock) {
                // A Bearer token that is sent is checked on every route, as a Spring resource server's
                // bearer filter does: a stale one is a 401 even on the login routes.
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val user = if (route.auth || token != null) {
                    accounts.userForAccessToken(token) ?: throw ApiError(401, 401, "登录已失效，请重新登录")
                } else null
                route.handle(Call(user, params, body))
            }
            reply(ex, 200, envelope(0, "success", data))
        } catch (e: ApiError) {
            reply(ex, e.status, envelope(e.code, e.message, JsonNull))
        }
    }

    private fun match(pattern: String, path: List<String>): Map<String, String>? {
        val parts = pattern.split('/')
        if (parts.size != path.size) return null
        val params = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) params[p.trim('{', '}')] = path[i] else if (p != path[i]) return null
        }
        return params
    }

    /** Answers a GET/HEAD for a file: the whole file, or one "bytes=a-b" / "bytes=a-" / "bytes=-n" range. */
    private fun serveFile(ex: HttpExchange, bytes: ByteArray, head: Boolean) {
        val size = bytes.size.toLong()
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        val range = ex.requestHeaders.getFirst("Range")?.trim()
            ?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it) }
            ?.takeIf { it.groupValues[1].isNotEmpty() || it.groupValues[2].isNotEmpty() }
        if (range == null) return sendBytes(ex, 200, bytes, head)
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) maxOf(0L, size - b.toLong()) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
        if (start >= size || start > end) {
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            return sendBytes(ex, 416, ByteArray(0), head)
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
        sendBytes(ex, 206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), head)
    }

    private fun sendBytes(ex: HttpExchange, status: Int, bytes: ByteArray, head: Boolean) {
        if (head) {
            ex.responseHeaders.add("Content-Length", bytes.size.toString())
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun reply(ex: HttpExchange, status: Int, json: JsonObject) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendBytes(ex, status, json.toString().toByteArray(Charsets.UTF_8), false)
    }

    private fun envelope(code: Int, msg: String, data: JsonElement) = buildJsonObject {
        put("code", code)
        put("msg", msg)
        put("data", data)
    }
}

// Body readers shared by the stores; a missing required field is a 400, as a Spring backend answers.
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.need(key: String): String =
    (this[key] as? JsonPrimitive)?.takeIf { it != JsonNull }?.content ?: throw ApiError(400, 400, "Bad Request: $key is required")

fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.content?.toIntOrNull()

fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.content?.toLongOrNull()

fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull()

fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
