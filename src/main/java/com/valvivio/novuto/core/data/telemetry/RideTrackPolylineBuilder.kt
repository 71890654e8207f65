/*
 * Turns a list of coordinates into a JSON route string that holds the given distance and duration,
 * the first and last points, and every point in order. Adjacent repeats can be dropped first, and
 * the result is null when fewer than two points remain.
 */
package com.valvivio.novuto.core.data.telemetry

object RideTrackPolylineBuilder {
    data class Point(
        val latitude: Double,
        val longitude: Double,
    )

    fun build(
        points: List<Point>,
        distanceMeters: Int,
        durationSeconds: Int,
        collapseAdjacentDuplicates: Boolean = true,
    ): String? {
        val sourcePoints =
            if (collapseAdjacentDuplicates) {
                // Only consecutive repeats with equal latitude and longitude are dropped, so
                // A,A,B,A becomes A,B,A.
                points.fold(mutableListOf<Point>()) { acc, point ->
                    if (acc.lastOrNull() == null ||
                        acc.last().latitude != point.latitude ||
                        acc.last().longitude != point.longitude
                    ) {
                        acc += point
                    }
                    acc
                }
            } else {
                points
            }

        /**
         * With collapsing on, a stationary track such as A,A shrinks to one point and yields null.
         */
        if (sourcePoints.size < 2) return null
        val startPoint = sourcePoints.first()
        val endPoint = sourcePoints.last()
        fun routePoint(point: Point): String =
            """{"lat":${point.latitude},"lng":${point.longitude}}"""
        return buildString {
            append("""{"coordinateSystem":"WGS-84","distance":""")
            append(distanceMeters)
            append(""","duration":""")
            append(durationSeconds)
            append(""","startPoint":""")
            append(routePoint(startPoint))
            append(""","endPoint":""")
            append(routePoint(endPoint))
            append(""","pathPoints":[""")

            // The path array repeats the start and end points as its first and last entries.
            sourcePoints.joinTo(this, separator = ",") { routePoint(it) }
            append("]}")
        }
    }
}
