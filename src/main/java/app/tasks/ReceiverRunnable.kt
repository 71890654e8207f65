package app.tasks

import app.ride2.AudioPlaybackController

/**
 * A runnable posted for [receiver]; [kind] selects the step. Kind 4 stops the audio controller's
 * playback on the handler's thread (ReferenceAction kind 2 posts it from other threads).
 */
class ReceiverRunnable(private val receiver: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            4 -> (receiver as AudioPlaybackController).stopImmediately()
        }
    }
}
