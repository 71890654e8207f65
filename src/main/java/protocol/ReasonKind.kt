package protocol

/**
 * Calibration failure reported by the device in a 0xA9 frame.
 */
enum class ReasonKind {
    TOO_CLOSE_TO_SENSOR,
    TOO_FAR_FROM_SENSOR,
    PERSON_NOT_DETECTED,
}
