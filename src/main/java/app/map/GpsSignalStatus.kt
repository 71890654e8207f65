package app.map

/**
 * Every field has a default, so GpsSignalStatus() gives zero satellites and no accuracy value.
 */
data class GpsSignalStatus(
    val level: GpsSignalLevel = GpsSignalLevel.Unavailable,
    val satellites: Int = 0,
    val accuracyMeters: Float? = null
)
