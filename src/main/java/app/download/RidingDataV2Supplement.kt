package app.download

/**
 * @param vehicleType 0 公路车 · 1 山车
 */
data class RidingDataV2Supplement(
    val displayPosture: Int?,
    val vehicleType: Int,
    val showPostureFallback: Boolean,
    val showPauseVideo: Boolean,
    val postureSceneLabel: String,
    val videoPackStatus: PackState,
    val paceScore: Double?,
    val postureScore: Double?,
    val cadence: Int?,
)
