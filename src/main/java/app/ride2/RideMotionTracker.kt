package app.ride2

import app.time.TimeProvider

/**
 * 语音通道协调：骑行提示音、校准语音与导航播报共用一个输出。
 *
 * A channel holds the output until it releases it. Navigation speech ([onTextInput]) always wins:
 * it runs every stop listener, and while guidance is active no other channel is granted within
 * [promptIntervalMillis] of the last spoken prompt.
 */
class RideMotionTracker(private val timeProvider: TimeProvider) {
    /** Called when navigation speech cuts in, so the current player stops at once. */
    val stopListeners: MutableList<() -> Unit> = mutableListOf()
    val listeners: MutableList<() -> Unit> get() = stopListeners
    val stoppers: MutableList<() -> Unit> get() = stopListeners

    @Volatile
    var guidanceActive: Boolean = false
    @Volatile
    var lastPromptAtMillis: Long = 0L
    @Volatile
    var promptIntervalMillis: Long = 4000L

    private var owner: ConnectionType? = null

    /**
     * Grants [channel] the output. A channel that already holds it is granted again only with
     * [allowRestart]; another holder blocks it, as does a navigation prompt spoken just now.
     */
    @Synchronized
    fun requestSource(channel: ConnectionType, allowRestart: Boolean): Boolean {
        if (guidanceActive && timeProvider.nowMillis() - lastPromptAtMillis < promptIntervalMillis) return false
        val current = owner
        if (current != null && (current != channel || !allowRestart)) return false
        owner = channel
        return true
    }

    @Synchronized
    fun releaseSource(channel: ConnectionType) {
        if (owner == channel) owner = null
    }

    fun requestFocus(channel: ConnectionType, allowRestart: Boolean): Boolean = requestSource(channel, allowRestart)

    fun tryAcquire(channel: ConnectionType, allowRestart: Boolean): Boolean = requestSource(channel, allowRestart)

    fun release(channel: ConnectionType) = releaseSource(channel)

    /** AMap's own voice speaks the navigation [text] (its inner voice): the others give way. */
    fun speak(text: String) = onTextInput(text)

    /** Navigation is about to speak [text]: every other voice stops and gives up the output. */
    fun onTextInput(text: String) {
        val stops = synchronized(this) {
            lastPromptAtMillis = timeProvider.nowMillis()
            owner = null
            stopListeners.toList()
        }
        for (stop in stops) stop()
    }
}
