package posture.calibration

/** The prompt waiting to play after the current one; every reset of the player drops it. */
class PlaybackQueue {
    var pending: Any? = null
}
