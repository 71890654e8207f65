package app.navigation

import app.map.LatLngPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Route checks and prompt wording for the embedded ride navigator. */
internal object AppHelpers {
    /**
     * AMap snaps a route's end to the road network, so a route counts as the one requested when
     * its end lies within this distance of the requested point.
     */
    private const val NEAR_METERS = 200.0

    fun isNear(a: LatLngPoint, b: LatLngPoint): Boolean = distanceMeters(a, b) <= NEAR_METERS

    /** A recalculated line counts as starting where the rider was matched within this distance. */
    private const val MATCH_METERS = 50.0

    fun isWithinDistance(a: LatLngPoint, b: LatLngPoint): Boolean = distanceMeters(a, b) <= MATCH_METERS

    /**
     * The crossing that a navigation text names, as a short prompt ("前方地下通道" ...), or null
     * when it names none.
     */
    fun classifyRoadType(text: String): String? = when {
        text.contains("地下通道") -> "前方地下通道"
        text.contains("天桥") -> "前方过街天桥"
        text.contains("人行横道") || text.contains("斑马线") -> "前方人行横道"
        else -> null
    }

    private fun distanceMeters(a: LatLngPoint, b: LatLngPoint): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2) * sin(dLon / 2)
        return atan2(sqrt(h), sqrt(1 - h)) * (2 * r)
    }
}
