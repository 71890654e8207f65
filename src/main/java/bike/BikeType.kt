package bike

/** Which wheels the device's bike sits on, each with its own voice prompt during posture calibration. */
enum class BikeType {
    FRONT,
    REAR,
    BOTH,
}
