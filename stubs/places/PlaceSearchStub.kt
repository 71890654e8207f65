/*
 * Stand-in for the map provider's place-search web service (the inputtips host that
 * app.map.PoiSearchTask calls; the app reaches it through the setting novuto.amap.search.url). For
 * tests and local runs only. It answers GET /v3/assistant/inputtips from its own list of places:
 * the places whose name contains the keywords, as tips {name, district, location "lng,lat"} with
 * status "1"; a request without a key gets status "0". One JDK HTTP server on a free localhost port.
 */
package stubs.places

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A place the stand-in knows: [lng]/[lat] in the provider's own coordinates. */
class Place(val name: String, val district: String, val lng: Double, val lat: Double)

class PlaceSearchStub(private val places: List<Place>) {
    /** Answers that take a while, by keywords (ms). */
    val delays = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private var server: HttpServer? = null

    fun start(): PlaceSearchStub {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/v3/assistant/inputtips") { ex ->
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val keywords = query["keywords"].orEmpty()
            delays[keywords]?.let { Thread.sleep(it) }
            val reply = if (query["key"].isNullOrBlank()) {
                buildJsonObject { put("status", "0"); put("info", "INVALID_USER_KEY"); put("infocode", "10001") }
            } else {
                val tips = places.filter { keywords.isNotBlank() && keywords in it.name }.map { place ->
                    buildJsonObject { put("name", place.name); put("district", place.district); put("location", "${place.lng},${place.lat}") }
                }
                buildJsonObject { put("status", "1"); put("info", "OK"); put("count", JsonPrimitive(tips.size.toString())); put("tips", JsonArray(tips)) }
            }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json;charset=UTF-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "place-search-stub").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The base URL for novuto.amap.search.url, e.g. http://localhost:41234/ */
    fun baseUrl(): String = "http://localhost:${server!!.address.port}/"
}
