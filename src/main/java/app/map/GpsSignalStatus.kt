package app.map

/**
 * Every field has a default, so GpsSignalStatus() gives zero satellites and no accuracy value.
 */
data class GpsSignalStatus(
    val level: GpsSignalLevel = GpsSignalLevel.Unavailable,
    val satellites: Int = 0,
    val accuracyMeters: Float? = null
) {
    // The riding screen's signal chip reads these.
    val signal: GpsSignalLevel get() = level
    val signalLevel: Int get() = level.bars
}
