/*
 * Owns one BLE link to a ride device and exposes it as a Connection. connectToAddress starts an
 * attempt, and the library then calls isRequiredServiceSupported, initialize and onDeviceReady,
 * which publishes CONNECTED. The failure callback, the 12-second timeout, onServicesInvalidated
 * and disconnectDevice can each end the link through resetConnectionState. connectionAttempt acts
 * as a generation: connects and disconnects bump it, and the callbacks keep the value they were
 * built with so that late events of an old attempt are ignored. Writes go through otaLease, and
 * the two mode flags split incoming notifications between frames, flashQueue and otaQueue.
 */
package bluetooth2

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import app.bluetooth.BluetoothEnabledMonitor
import app.ride3.Connection
import app.ride3.ConnectionState
import app.ride3.EventSink
import app.ride3.FlashTransportFrame
import app.ride3.OtaTransportFrame
import app.ride3.RideDevice
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.ble.BleManager
import scooter.link.FrameDecoder
import scooter.link.RideFrame
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Upper bound for one characteristic write in writeBytes; going past it ends the write with an
 * error.
 */
private const val BLE_WRITE_TIMEOUT_MS = 3_000L

class RideBleManager(
    context: Context,
    val logger: EventSink,
) : BleManager(context), Connection {
    /**
     * Set by isRequiredServiceSupported and cleared by resetConnectionState; writeBytes refuses to
     * write while rx is null.
     */
    var rxCharacteristic: BluetoothGattCharacteristic? = null
    var txCharacteristic: BluetoothGattCharacteristic? = null
    var connectTimeoutJob: Job? = null
    /**
     * True from connectToAddress until the device is ready or the attempt fails, times out or is
     * dropped. The timeout acts only while it is set. Volatile because the timeout coroutine reads
     * it on Dispatchers.Default.
     */
    @Volatile var connectRequested: Boolean = false

    val frameDecoder = FrameDecoder()
    /**
     * A buffer of one with DROP_OLDEST means tryEmit never suspends or fails; a collector that
     * falls behind loses older frames.
     */
    val frameReceiver = MutableSharedFlow<RideFrame>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Unlimited capacity, so NotifyHandler's trySend never waits and never drops a frame for lack
     * of room.
     */
    val flashChannel = Channel<FlashTransportFrame>(Channel.UNLIMITED)
    val otaChannel = Channel<OtaTransportFrame>(Channel.UNLIMITED)

    override val frames = frameReceiver.asSharedFlow()
    /**
     * receiveAsFlow hands each queued frame to only one collector, unlike the shared frames flow.
     */
    override val flashQueue = flashChannel.receiveAsFlow()
    val otaQueue = otaChannel.receiveAsFlow()

    @Volatile override var flashActive: Boolean = false
    var flashOffset: Long = 0L
    @Volatile override var otaActive: Boolean = false
    val sequenceCounter = AtomicLong(0)
    /**
     * Incremented by connectToAddress and disconnectDevice; failure callbacks, timeouts and OTA
     * frames carry the value current when they were made.
     */
    val connectionAttempt = AtomicLong(0)
    /**
     * Scope on Dispatchers.Default where connect timeouts run; the SupervisorJob keeps one failing
     * child from cancelling the scope.
     */
    val job = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Held for a whole OTA session through acquireLease, and briefly by each non-OTA write, so
     * ordinary writes wait while an OTA session holds it.
     */
    val otaLease: Mutex = Mutex()
    val mutableMtu: MutableStateFlow<Int?> = MutableStateFlow(null)
    val mtuFlow: StateFlow<Int?> = mutableMtu.asStateFlow()
    val mutableConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)

    /**
     * Clears the request and the timeout, drops per-link state and publishes DISCONNECTED, the
     * same steps the failure callback takes.
     */
    override fun onServicesInvalidated() {
        Log.w("NordicRideBle", "BLE services invalidated; connection is disconnected")
        connectRequested = false
        cancelConnectTimeout()
        resetConnectionState()
        mutableConnectionState.value = ConnectionState.DISCONNECTED
    }

    override val connectionStateFlow: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()

    override val bluetoothEnabledFlow: StateFlow<Boolean>

    init {
        val enabledMonitor = BluetoothEnabledMonitor(context)
        bluetoothEnabledFlow = enabledMonitor.enabled
        // Start tracking the adapter state once per monitor
        if (enabledMonitor.started.compareAndSet(false, true)) {
            val adapter = enabledMonitor.adapter
            // Seeds the flow with the current adapter state before any broadcast arrives; it is
            // false when the device has no adapter.
            enabledMonitor.enabledState.value = adapter != null && adapter.isEnabled
            val filter = IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED")
            // From API 33 the receiver is registered with an explicit export flag; older releases
            // use the plain overload.
            if (Build.VERSION.SDK_INT >= 33) {
                enabledMonitor.context.registerReceiver(enabledMonitor.receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                enabledMonitor.context.registerReceiver(enabledMonitor.receiver, filter)
            }
        }
    }

    /**
     * Suspends until the lease is free and always returns true; the caller keeps it until
     * releaseLease. The Mutex is not reentrant, so the holder must write with isOta = true,
     * because a non-OTA write would wait on its own lease.
     */
    suspend fun acquireLease(): Boolean {
        otaLease.lock(null)
        return true
    }

    fun cancelConnectTimeout() {
        connectTimeoutJob?.cancel(null)
        connectTimeoutJob = null
    }

    /**
     * Drops everything tied to one link: cached characteristics, partial decoder bytes, both mode
     * flags and the MTU. The connection state is left for the caller to set.
     */
    fun resetConnectionState() {
        rxCharacteristic = null
        txCharacteristic = null
        frameDecoder.buffer.clear()
        flashActive = false
        otaActive = false
        mutableMtu.value = null
    }

    override fun disconnectDevice() {
        connectRequested = false
        // Bumping the generation makes any failure or timeout still pending from the last attempt
        // ignore itself.
        connectionAttempt.incrementAndGet()
        cancelConnectTimeout()
        // Read before the reset. Only a CONNECTING state is forced to DISCONNECTED here; a
        // CONNECTED state is not changed.
        val shouldReleaseState = mutableConnectionState.value == ConnectionState.CONNECTING
        resetConnectionState()
        if (shouldReleaseState) {
            mutableConnectionState.value = ConnectionState.DISCONNECTED
        }
        disconnect().enqueue()
    }

    fun releaseLease() {
        // Unlocks only when locked, so a second call does nothing. With a null owner, unlock does
        // not check who took the lock.
        if (otaLease.isLocked) {
            otaLease.unlock(null)
        }
    }

    override suspend fun writeFrame(frame: RideFrame, isOta: Boolean) {
        if (isOta) {
            // Only checks that some caller holds the lease, then writes without taking it.
            check(otaLease.isLocked) { "OTA lease is not held" }
            writeBytes(FrameDecoder.encode(frame))
        } else {
            // Waits here for as long as an OTA session holds the lease.
            otaLease.lock(null)
            try {
                // Throws IllegalStateException while otaActive is set; the finally block still
                // releases the lock.
                check(!otaActive) { "OTA upgrade is active" }

                writeBytes(FrameDecoder.encode(frame))
            } finally {
                otaLease.unlock(null)
            }
        }
    }

    fun connectToAddress(device: RideDevice) {
        // Only CONNECTED is ignored. A call while CONNECTING starts a new attempt and replaces the
        // earlier timeout.
        if (mutableConnectionState.value == ConnectionState.CONNECTED) {
            Log.i("NordicRideBle", "BLE already connected; ignore duplicate connect request address=${device.address}")
            return
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, before any
        // state has changed.
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val bleDevice = adapter.getRemoteDevice(device.address)
        // The new id is taken before the timeout is launched and the failure callback is built, so
        // both carry it.
        val currentAttempt = connectionAttempt.incrementAndGet()
        cancelConnectTimeout()
        connectRequested = true
        mutableConnectionState.value = ConnectionState.CONNECTING
        connectTimeoutJob = job.launch {
            ConnectTimeoutContinuation(this@RideBleManager, currentAttempt).run()
        }
        connect(bleDevice)
            .useAutoConnect(false)
            .retry(3, 500)
            .fail(ConnectFailureCallback(device, this, currentAttempt))
            .enqueue()
    }

    suspend fun writeBytes(value: ByteArray) {
        // Throws IllegalStateException at once when no link is set up.
        val rx = rxCharacteristic ?: error("蓝牙已断开")
        val request = writeCharacteristic(rx, value, rx.writeType)
        // Each write gets a 3 second timeout and uses the characteristic's own write type.
        // A timeout is a failed write, as the request's own timeout reports it, not a cancellation.
        withTimeoutOrNull(BLE_WRITE_TIMEOUT_MS) {
            // Each outcome resumes the coroutine once: done returns normally, while fail and
            // invalid throw IllegalStateException.
            suspendCancellableCoroutine<Unit> { continuation ->
                request
                    .done { continuation.resume(Unit) }
                    .fail { _, status -> continuation.resumeWithException(IllegalStateException("BLE write failed status=$status")) }
                    .invalid { continuation.resumeWithException(IllegalStateException("BLE write request is invalid")) }
                    .enqueue()
            }
        } ?: error("BLE write timed out")
    }

    /**
     * Connects and suspends until the link is ready; a failed or timed-out attempt throws.
     */
    override suspend fun connect(device: RideDevice) {
        connectToAddress(device)
        // connectToAddress has just set CONNECTING, so this waits for the outcome. If the link was
        // already CONNECTED, it returns at once.
        val state = connectionStateFlow.first { it != ConnectionState.CONNECTING }
        // Any end state other than CONNECTED, such as DISCONNECTED after a failure or timeout,
        // becomes an IllegalStateException.
        check(state == ConnectionState.CONNECTED) { "BLE connection failed address=${device.address}" }
    }

    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        // A device without the service is rejected, and both characteristics must be present. They
        // are cached here for initialize and writeBytes.
        val service = gatt.getService(SERVICE_UUID) ?: return false
        rxCharacteristic = service.getCharacteristic(RX_CHARACTERISTIC_UUID)
        txCharacteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
        return rxCharacteristic != null && txCharacteristic != null
    }

    /**
     * Runs once the services are found: notifications of the TX characteristic go to
     * [NotifyHandler], and an MTU of 247 is requested for 244-byte payloads.
     */
    override fun initialize() {
        // Non-null here, since isRequiredServiceSupported accepts a device only when both
        // characteristics exist.
        val tx = txCharacteristic
        setNotificationCallback(tx).with(NotifyHandler(this))
        val mtuCallback = MtuCallback(this)
        // Enqueued before notifications are enabled, so the MTU exchange runs first in the request
        // queue.
        requestMtu(247)
            .before(mtuCallback)
            .with(MtuSuccessHandler(this))
            .fail(mtuCallback)
            .enqueue()
        enableNotifications(tx).enqueue()
    }

    /**
     * The link counts as CONNECTED only once the services and notifications are set up.
     */
    override fun onDeviceReady() {
        // Clearing the flag and cancelling the timeout before publishing CONNECTED keeps the
        // timeout from tearing down a ready link.
        connectRequested = false
        cancelConnectTimeout()
        mutableConnectionState.value = ConnectionState.CONNECTED
    }

    companion object {
        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")

        @JvmField
        val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")

        @JvmField
        val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    }
}
