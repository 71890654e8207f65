/*
 * Holds one AudioPlaybackController, built from the given context and RideMotionTracker, as its
 * only member.
 */
package app.ride

import android.content.Context
import app.ride2.AudioPlaybackController
import app.ride2.RideMotionTracker

/** 骑行开始、暂停、继续与到达目标的提示音。 */
class RideSoundPlayer(
    context: Context,
    timeSource: RideMotionTracker,
) {
    val player = AudioPlaybackController(context, timeSource)
}
