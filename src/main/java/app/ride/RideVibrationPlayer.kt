package app.ride

import android.content.Context
import app.ride2.AudioPlaybackController
import app.ride2.RideMotionTracker

/** 坡度提示：slopeTracker decides when a slope change is worth a cue, player plays it. */
class RideVibrationPlayer(
    context: Context,
    timeSource: RideMotionTracker,
) {
    val player = AudioPlaybackController(context, timeSource)
    val slopeTracker = SlopeCueTracker()

    /** Forgets the last cue, so the next ride starts announcing from scratch. */
    fun reset() {
        synchronized(this) { slopeTracker.reset() }
    }
}
