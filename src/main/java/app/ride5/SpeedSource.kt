package app.ride5

/** Where the displayed speed comes from; NONE until a GPS speed is known. */
enum class SpeedSource {
    NONE,
    GPS,
}
