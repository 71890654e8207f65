package app.ride2

import app.ride3.BleClient
import app.ride3.BleEvent
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import app.ride3.DeviceStorage
import app.ride3.DeviceStore
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BleReconnectController(
    internal val bleClient: BleClient,
    private val deviceStore: DeviceStore,
    internal val announcer: FeedbackPlayer
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs
     * launches on the main thread without redispatch when already there.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )
    /**
     * Count of start holders; the loop runs only while it is above zero.
     */
    private val activeCount = AtomicInteger(0)
    internal val attemptCounter = AtomicInteger(0)
    private var job: Job? = null

    @Volatile
    private var reconnectPending: Boolean = false

    @Volatile
    private var userPaused: Boolean = false

    @Volatile
    internal var lastError: String? = null

    internal val _state = MutableStateFlow(BleReconnectOverlayState())

    /** Current reconnect overlay state. */
    val stateFlow: StateFlow<BleReconnectOverlayState> = _state.asStateFlow()

    internal val _events: MutableSharedFlow<Unit> = MutableSharedFlow(extraBufferCapacity = 1)

    /** Read-only view of the events emitted into [_events]. */
    val eventFlow: SharedFlow<Unit> = _events.asSharedFlow()

    /** Acquires a reference; starts the reconnect loop on the first call. */
    fun start() {
        // Only the first holder (count 0 to 1) resets the flags and launches the loop.
        if (activeCount.getAndIncrement() > 0) return
        reconnectPending = false
        userPaused = false
        lastError = null
        attemptCounter.set(0)
        job = scope.launch { reconnectLoop(this@BleReconnectController) }
    }

    /** Releases a reference; stops the loop when the last holder releases. */
    fun stop() {
        // Keeps extra stop calls from driving the count below zero.
        if (activeCount.get() <= 0) return
        if (activeCount.decrementAndGet() > 0) return
        // Last holder released: the loop is cancelled and the overlay returns to its hidden
        // default.
        job?.cancel()
        job = null
        reconnectPending = false
        userPaused = false
        _state.value = BleReconnectOverlayState()
    }

    /** Hides the overlay and suppresses further reconnect attempts while the controller is held. */
    fun markPaused() {
        if (activeCount.get() <= 0) return
        userPaused = true
        _state.value = BleReconnectOverlayState(deviceSn = currentDeviceSn())
    }

    /** Hides the overlay, suppresses further reconnect attempts and cancels the ongoing BLE reconnect. */
    fun startReconnect() {
        if (activeCount.get() <= 0) return
        // Keeps shouldReconnect false until stop or a first start clears the flag.
        reconnectPending = true
        userPaused = false
        _state.value = BleReconnectOverlayState()
        scope.launch { ReconnectCancelJob(this@BleReconnectController).run() }
    }

    /** Resets the overlay with the current device serial number when the failure resolution is to continue without the device. */
    fun refreshDeviceSn() {
        if (_state.value.failureResolution != CalibrationGridState.CONTINUE_WITHOUT_DEVICE) return
        _state.value = BleReconnectOverlayState(deviceSn = currentDeviceSn())
    }

    internal fun updateAttempt(attempt: Int, maxAttempts: Int) {
        // A failed overlay is not overwritten by attempt updates.
        if (_state.value.phase == DialogVisibility.Failed) return
        val wasHidden = _state.value.phase == DialogVisibility.Hidden
        attemptCounter.set(attempt)
        val bluetoothEnabled = (bleClient as BleHeartbeatManager).bluetoothEnabledFlow.value
        _state.update {
            it.copy(
                phase = DialogVisibility.Reconnecting,
                attempt = if (bluetoothEnabled) attempt.coerceAtLeast(1) else 0,
                maxAttempts = maxAttempts,
                deviceSn = currentDeviceSn() ?: it.deviceSn,
                bluetoothEnabled = bluetoothEnabled
            )
        }
        // The disconnect is announced only on the Hidden to Reconnecting change, not on every
        // attempt.
        if (wasHidden) {
            announcer.play(RideAnalyticsEvent.DISCONNECTED, null)
        }
    }

    /** Shows the reconnecting phase again with the current attempt and three attempts at most. */
    internal fun showReconnecting() {
        updateAttempt(_state.value.attempt, 3)
    }

    internal suspend fun onConnectionState(state: ConnectionState) = RideSessionEventSink(0, this).emit(state)

    internal suspend fun onEvent(event: BleEvent) = RideSessionEventSink(1, this).emit(event)

    internal suspend fun onBluetoothEnabled(enabled: Boolean) = RideSessionEventSink(2, this).emit(enabled)

    /** Whether the overlay shows a reconnect that is still wanted: attempts running, or just failed. */
    internal fun isReconnecting(): Boolean = shouldReconnect() && _state.value.phase != DialogVisibility.Hidden

    /** The message of the last BLE error while a reconnect was wanted (RideSessionEventSink), if any. */
    internal fun lastErrorMessage(): String? = lastError

    internal fun shouldReconnect(): Boolean {
        // True only while held, not cancelled through startReconnect and not paused.
        return activeCount.get() > 0 && !reconnectPending && !userPaused
    }

    internal fun currentDeviceSn(): String? {
        // Names that are empty after trimming become null, so callers see either a trimmed name or
        // null.
        return (deviceStore as DeviceStorage).loadDevice()?.name
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
}
