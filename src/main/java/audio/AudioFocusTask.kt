package audio

import androidx.core.content.res.ResourcesCompat
import app.ride2.AudioPlaybackController

/**
 * Either reports a font load failure with the given reason to a [ResourcesCompat.FontCallback]
 * (kind 0) or plays a sound resource through an [AudioPlaybackController] while holding
 * transient audio focus.
 */
class AudioFocusTask(
    val target: Any,
    val resourceId: Int,
    val kind: Int,
) : Runnable {

    /**
     * Kind 0 only forwards the id; every other kind treats the id as a sound resource and casts
     * target to AudioPlaybackController.
     */
    override fun run() {
        when (kind) {
            0 -> (target as ResourcesCompat.FontCallback).onFontRetrievalFailed(resourceId)
            // The playback itself (ride channel, transient focus, player listeners) is
            // AudioPlaybackController.playNow.
            else -> (target as AudioPlaybackController).playNow(resourceId)
        }
    }
}
