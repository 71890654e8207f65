package protocol

/**
 * Which calibration the device asks to redo in a 0xA8 frame.
 */
enum class PostureKind {
    INSTALLATION,
    POSTURE,
}
