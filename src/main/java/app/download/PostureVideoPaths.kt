/*
 * Maps a display posture code to its clip path under the ride_posture_videos folder the downloader
 * fills: 0–6 for mountain, 16–25 for road written in hex (25 gives "19.mp4"), 255 for the FF clip
 * chosen by vehicle type, and null otherwise.
 */
@file:JvmName("PostureVideoPaths")

package app.download

fun getPostureVideoPath(displayPosture: Int?, vehicleType: Int): String? {
    val p = displayPosture ?: return null
    return when (p) {
        in 0..6 -> "ride_posture_videos/MTBRace/$p.mp4"
        in 16..25 -> "ride_posture_videos/RoadRace/${p.toString(16)}.mp4"
        // 255：FF 片段，按车型（0 公路车）选目录
        255 -> if (vehicleType == 0) {
            "ride_posture_videos/RoadRace/FF.mp4"
        } else {
            "ride_posture_videos/MTBRace/FF.mp4"
        }
        else -> null
    }
}
