package app.map

/** GPS signal quality shown next to the map. */
enum class GpsSignalLevel {
    Unavailable,
    Searching,
    Weak,
    Strong,
    Network,
}
