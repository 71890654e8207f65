package app.log

import app.map.GeoPoint
import app.navigation.RouteSnapshot

/** The ride-flow log line of a finish: the figures sent and the distances they came from. */
internal object RideSummaryLog {
    fun build(
        source: String,
        distanceMeters: Int,
        biasMeters: Double,
        trackedMeters: Double,
        elapsedSecs: Int,
        avgSpeedKmh: Double,
        rawSamples: List<GeoPoint>,
        samples: List<GeoPoint>,
        mileage: RouteSnapshot,
    ): String =
        "结束骑行 | $source | 距离=${distanceMeters}m 轨迹距离=${trackedMeters.toInt()}m 补差=${biasMeters.toInt()}m " +
            "时长=${elapsedSecs}s 均速=${"%.1f".format(avgSpeedKmh)}km/h 原始点=${rawSamples.size} 上传点=${samples.size} | $mileage"
}
