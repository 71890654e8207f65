package app.map

/**
 * GPS signal quality shown next to the map. The riding screen's chip colours it by ordinal (grey,
 * amber, green, blue, amber), so the order is that of the first commit's own lists of it.
 */
enum class GpsSignalLevel {
    Unavailable,
    Weak,
    Strong,
    Network,
    Searching,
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
