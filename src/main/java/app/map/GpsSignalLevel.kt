package app.map

/** GPS signal quality shown next to the map. */
enum class GpsSignalLevel {
    Unavailable,
    Searching,
    Weak,
    Strong,
    Network,
}

/** Signal bars (of three) shown for a level. */
val GpsSignalLevel.bars: Int
    get() = when (this) {
        GpsSignalLevel.Unavailable -> 0
        GpsSignalLevel.Searching -> 1
        GpsSignalLevel.Weak -> 1
        GpsSignalLevel.Strong -> 3
        GpsSignalLevel.Network -> 2
    }
