/*
 * Runs one inputtips keyword query through the OkHttp client held by PoiSearchService and turns
 * the reply into a SearchResult. search builds the URL, makes the call with the synchronous
 * execute, then checks the HTTP code and the JSON status field before mapping tips to PoiItem
 * values. Every failure, including thrown exceptions, is returned as SearchFailure rather than
 * raised.
 */
package app.map

import app.geo.CoordConverter
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

/**
 * Setting that points the inputtips search at another host, such as a stand-in on this machine: a
 * base URL ending in a slash, e.g. http://localhost:8081/.
 */
const val SEARCH_HOST_PROPERTY = "novuto.amap.search.url"

class PoiSearchTask(
    private val service: PoiSearchService,
    private val keyword: String,
    private val city: String?,
    private val apiKey: String,
) {
    suspend fun search(): SearchResult {
        return try {
            val encodedWord = URLEncoder.encode(keyword, "UTF-8")
            // A null or blank city leaves the city parameter out entirely.
            val cityParam = if (city.isNullOrBlank()) "" else "&city=${URLEncoder.encode(city, "UTF-8")}"
            // The path is appended with no separator, so the host value must end with a slash.
            val url =
                System.getProperty(SEARCH_HOST_PROPERTY, "https://restapi.amap.com/") + "v3/assistant/inputtips?keywords=$encodedWord$cityParam&key=$apiKey&output=json&datatype=all&offset=10"
            logDebug("PoiSearchService: GET ${url.replace("&key=$apiKey", "&key=***")}")
            val request = Request.Builder().url(url)
                .header("User-Agent", "ExampleClient/0.1 Android")
                .build()
            val response = service.client.newCall(request).execute()
            val body = response.body?.string().orEmpty()
            val code = response.code
            logDebug("PoiSearchService: HTTP $code, body.len=${body.length}")
            if (code != 200) {
                val reason = "HTTP $code, body=${body.take(200)}"
                return SearchFailure(reason)
            }
            val json = JSONObject(body)
            // A missing status reads as 0 and fails; a body that is not JSON makes JSONObject
            // throw, and the catch turns that into a failure.
            val status = json.optString("status", "0")
            val info = json.optString("info", "")
            if (status != "1") {
                val reason = "status=$status, info=$info, infocode=${json.optString("infocode")}"
                return SearchFailure(reason)
            }
            val tipsArray = json.optJSONArray("tips") ?: return SearchSuccess(emptyList())
            val list = (0 until tipsArray.length()).mapNotNull { index ->
                val tip = tipsArray.optJSONObject(index) ?: return@mapNotNull null
                val locationStr = tip.optString("location", "")
                if (locationStr.isBlank()) return@mapNotNull null
                // location is lng,lat, so 116.4,39.9 gives lng 116.4 and lat 39.9. Tips with no
                // object, a blank or malformed location, or exactly 0,0 are skipped.
                val lngLat = locationStr.split(",")
                if (lngLat.size != 2) return@mapNotNull null
                val lng = lngLat[0].toDoubleOrNull() ?: return@mapNotNull null
                val lat = lngLat[1].toDoubleOrNull() ?: return@mapNotNull null
                if (lat == 0.0 && lng == 0.0) return@mapNotNull null
                val wgs84 = CoordConverter.toWgs84(LatLngPoint(lat, lng))
                // address comes from district and is null when that key is absent.
                PoiItem(
                    name = tip.optString("name", ""),
                    address = tip.optString("district", null),
                    lat = wgs84.latitude,
                    lng = wgs84.longitude
                )
            }
            SearchSuccess(list)
        } catch (error: java.lang.Exception) {
            SearchFailure("OkHttp 异常: ${error.javaClass.simpleName}: ${error.message}")
        }
    }
}
