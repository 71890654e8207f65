/*
 * Manages one BLE link to a ride device through a Connection: it connects and disconnects,
 * restarts a bounded auto reconnect after drops while armed, and turns incoming frames into
 * acknowledgements, state flows, a message stream and a sensor event stream. The init block
 * connects the transport's state, frame and Flash-queue flows to this manager, and it republishes
 * the connection state, showing RECONNECTING while an auto reconnect runs. connectLock serializes
 * connect and disconnect. Commands run inside runGattOperation, which reports errors, and inside
 * runSerialized, which holds operationLock while it sets mode and sends. The flags armed,
 * userDisconnected, stopping and connecting decide through canReconnect whether a reconnect may
 * start.
 */
package app.ride3

import android.util.Log
import bluetooth2.BleScanner
import app.logging.formatFrameLine
import app.ride3.DeviceMessage
import app.protocol.ProtocolCommands
import scooter.link.FrameDecoder
import scooter.link.Heartbeat
import scooter.link.PositionMeasurement
import scooter.link.RideData
import scooter.link.RideFrame
import scooter.link.RideFrameValue
import app.protocol.decodeMessage
import app.ride2.BleReconnectSync
import app.ride2.RideStateException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * otaSession is used only as the scanner for the scan fallback, and flashStore supplies the lock,
 * clock, file and rotated file names that appendFlashLog uses.
 */
class BleHeartbeatManager(
    val service: Connection,
    private val scope: CoroutineScope,
    private val gattSource: DeviceStore,
    private val logger: Logger,
    val eventLog: EventSink,
    private val flashStore: LogFileNaming,
    private val otaSession: BleScanner?
) : BleClient {
    /**
     * Three places write this: the init collector, disconnectDevice and the reconnect job's
     * finally. The collector and the finally write under synchronized(connectionState), so the
     * RECONNECTING check and the write that follows it do not interleave between them.
     */
    override val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionStateFlow = connectionState.asStateFlow()
    val bluetoothEnabledFlow = service.bluetoothEnabledFlow
    /**
     * Stays null until the first decodable 0xA1 heartbeat and goes back to null each time the
     * transport reports DISCONNECTED.
     */
    override val installationFlag = MutableStateFlow<Int?>(null)
    val installationFlagFlow = installationFlag.asStateFlow()
    override val postureFlag = MutableStateFlow<Int?>(null)
    val postureFlagFlow = postureFlag.asStateFlow()
    /**
     * rideStatus and batteryPercent hold null rather than a value outside 0..2 or 0..100.
     */
    private val rideStatus = MutableStateFlow<Int?>(null)
    val rideStatusFlow = rideStatus.asStateFlow()
    private val batteryPercent = MutableStateFlow<Int?>(null)
    val batteryPercentFlow = batteryPercent.asStateFlow()
    private val heartbeatSignal = MutableStateFlow<Int?>(null)
    val heartbeatSignalFlow = heartbeatSignal.asStateFlow()
    private val voltage = MutableStateFlow<Double?>(null)
    val voltageFlow = voltage.asStateFlow()
    private val charging = MutableStateFlow<Int?>(null)
    val chargingFlow = charging.asStateFlow()
    private val vehicleType = MutableStateFlow<Int?>(null)
    override val vehicleTypeFlow = vehicleType.asStateFlow()
    private val lux = MutableStateFlow<Long?>(null)
    val luxFlow = lux.asStateFlow()
    private val version = MutableStateFlow<String?>(null)
    val versionFlow = version.asStateFlow()
    /**
     * With DROP_OLDEST, emit never suspends: once 8 messages are buffered for a slow collector,
     * the oldest is lost. With no collector, messages are not kept.
     */
    val messageChannel = MutableSharedFlow<Any>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val messages = messageChannel.asSharedFlow()
    private val lastSensorReport = MutableStateFlow<RideData?>(null)
    val lastSensorReportFlow = lastSensorReport.asStateFlow()
    /**
     * This has the default SUSPEND overflow, so emit here suspends handleIncomingFrame once a
     * collector is 64 events behind.
     */
    private val sensorEvents = MutableSharedFlow<Any>(extraBufferCapacity = 64)
    val sensorEventsFlow = sensorEvents.asSharedFlow()
    /**
     * Its buffer persists between decode calls in emitRideData and is cleared only by
     * resetSession.
     */
    private val frameParser = FrameDecoder()
    val transferActive = MutableStateFlow(false)
    val transferActiveFlow = transferActive.asStateFlow()
    /**
     * Written inside runSerialized and read by handleIncomingFrame without the lock. TRANSFER
     * makes data-channel frame 193 get acknowledged and decoded as ride data, and QUERY lets
     * RideFrameValue messages through to sensorEvents.
     */
    @Volatile var mode = HeartbeatMode.IDLE
    private val connectLock = Mutex()
    private val operationLock = Mutex()
    /**
     * finishQuery takes this lock and then operationLock, so any other holder of both should take
     * them in the same order.
     */
    val queryLock = Mutex()
    @Volatile override var userDisconnected = false
    /**
     * connectDevice sets this and disconnectDevice clears it. While it is false, canReconnect is
     * false and a drop seen by handleSessionEvent ends the session.
     */
    @Volatile internal var armed = false
    @Volatile var autoReconnecting = false
    internal var reconnectJob: Job? = null
    private var sessionJob: Job? = null
    @Volatile var stopping = false
    /**
     * True only while connectDevice waits for the old link to close and connects. Because
     * canReconnect is false during that time, the drop caused by awaitPreviousDisconnect cannot
     * start an auto reconnect.
     */
    @Volatile private var connecting = false
    @Volatile private var gattReady = false
    @Volatile private var waitingForClose = false
    /**
     * Set when a B2 flow command is sent and cleared by resetSession.
     */
    @Volatile var lastCommandAt: Long? = null
    /** When the last alarm (0x18) and initialize (0x09) frames came in; see collectHeartbeatFlow. */
    @Volatile internal var lastAlarmAt: Long? = null
    @Volatile internal var lastInitializeAt: Long? = null
    @Volatile internal var initialized = false

    init {
        scope.launch {
            // Status is cleared before the state is republished, so a collector that sees
            // DISCONNECTED also sees null device fields. Example: with autoReconnecting true,
            // transport CONNECTING is shown as RECONNECTING, and transport CONNECTED is shown as
            // CONNECTED.
            service.connectionStateFlow.collect { state ->
                if (state == ConnectionState.DISCONNECTED) clearDeviceStatus()
                // While the auto reconnect runs, its attempts show as RECONNECTING (HeartbeatReconnectJob).
                synchronized(connectionState) {
                    connectionState.value = if (autoReconnecting && state != ConnectionState.CONNECTED) ConnectionState.RECONNECTING else state
                }
            }
        }
        // Each transport source is collected in its own coroutine in scope.
        scope.launch { service.frames.collect { flashSendNoAckCoroutine(this@BleHeartbeatManager, it) } }
        scope.launch { service.flashQueue.collect { flashSendCoroutine(this@BleHeartbeatManager, it) } }
        // Only the enabled edge matters, and reconnectIfNeeded still does nothing unless
        // canReconnect holds and a device is stored.
        scope.launch { bluetoothEnabledFlow.collect { enabled -> if (enabled) reconnectIfNeeded() } }
    }

    /**
     * Clears every heartbeat-derived field, but lastSensorReport keeps its last value.
     */
    private fun clearDeviceStatus() {
        installationFlag.value = null
        postureFlag.value = null
        rideStatus.value = null
        batteryPercent.value = null
        heartbeatSignal.value = null
        voltage.value = null
        charging.value = null
        vehicleType.value = null
        lux.value = null
        version.value = null
    }

    /**
     * Returns true only if service.connect returns within timeoutMillis. A timeout cancels the
     * connect and gives false, and any non-cancellation exception is logged and gives false. It
     * refuses at once while canReconnect is false, which includes the whole of connectDevice's own
     * connect.
     */
    suspend fun connectWithTimeout(timeoutMillis: Long, latestDevice: RideDevice): Boolean {
        if (!canReconnect() || !service.bluetoothEnabledFlow.value) return false
        return try {
            withTimeoutOrNull(timeoutMillis) {
                service.connect(latestDevice)
                true
            } == true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("RideBleHeartbeat", "reconnect direct/scan connect failed address=${latestDevice.address}", e)
            false
        }
    }

    // Tries the stored device directly first, then falls back to a scan for it.
    private suspend fun reconnectOnce(device: RideDevice): Boolean {
        if (coroutineScope { connectWithTimeout(5000L, device) }) return true
        if (!canReconnect()) return false
        if (!service.bluetoothEnabledFlow.value) return false
        runCatching { service.disconnectDevice() }
        val scanner = otaSession ?: return false
        val found = withTimeoutOrNull(8000L) { scanner.scanForDevice(device) } ?: return false
        return coroutineScope { connectWithTimeout(2000L, found) }
    }

    /**
     * Takes connectLock, so it never overlaps disconnectDevice. If the same address is already
     * connected or being reconnected, it only re-saves the device. Otherwise it stops the old
     * reconnect and session, re-arms, closes any previous link, connects, and only then starts a
     * new session watcher.
     */
    override suspend fun connectDevice(device: RideDevice) {
        connectLock.withLock {
            if (!service.bluetoothEnabledFlow.value) throw RideStateException("Bluetooth is disabled")
            if (isConnectedTo(device)) {
                gattSource.saveDevice(device)
                eventLog.log("系统连接层", ConnectionAction.CONNECT, LogStatus.SUCCESS, "复用现有 GATT | device=${device.address}")
                return@withLock
            }
            eventLog.log("系统连接层", ConnectionAction.CONNECT, LogStatus.STARTED, "device=${device.address}")
            gattSource.saveDevice(device)
            // autoReconnecting is also cleared directly below, because cancel does not wait for
            // the job's finally block to run.
            reconnectJob?.cancel()
            // The session watching the previous device ends; a failed connect leaves none, so the
            // next reconnect watches the saved device.
            sessionJob?.cancel()
            autoReconnecting = false
            stopping = false
            userDisconnected = false
            armed = true
            gattReady = false
            connecting = true
            // If connect throws, armed stays true and connecting goes back to false, so
            // canReconnect allows a later reconnectIfNeeded to the saved device.
            try {
                awaitPreviousDisconnect()
                service.connect(device)
                gattReady = true
                connecting = false
                // The link is watched until a disconnect is asked for (ConnectSession).
                sessionJob?.cancel()
                sessionJob = scope.launch { connectSession(service, device) }
            } catch (e: CancellationException) {
                connecting = false
                throw e
            } catch (e: Exception) {
                eventLog.log("系统连接层", ConnectionAction.CONNECT, LogStatus.FAILED, e.message)
                // The error also reaches messages as an ErrorState before the exception is
                // rethrown to the caller.
                reportError(e)
                gattReady = false
                connecting = false
                throw e
            }
        }
    }

    /**
     * Disarms before closing, so the session watcher treats the coming drop as its end and does
     * not reconnect. A request that is not user-initiated leaves userDisconnected false, but
     * armed=false still blocks reconnects until the next connectDevice.
     */
    override suspend fun disconnectDevice(request: ConnectionTrigger) {
        connectLock.withLock {
            eventLog.log("系统连接层", ConnectionAction.DISCONNECT, LogStatus.STARTED, "source=${request.source} | userInitiated=${request.userInitiated}")
            userDisconnected = request.userInitiated
            armed = false
            autoReconnecting = false
            gattReady = false
            connecting = false
            reconnectJob?.cancel()
            resetSession()
            // Published before the transport closes. The init collector overwrites it with
            // whatever the transport reports next.
            connectionState.value = ConnectionState.DISCONNECTED
            // Read before the disconnect call. Only a link that was up is waited on, for up to 10
            // s plus a 1 s pause. A timeout here is only logged, while awaitPreviousDisconnect
            // throws on timeout.
            val wasConnected = service.connectionStateFlow.first() != ConnectionState.DISCONNECTED
            service.disconnectDevice()
            if (wasConnected) {
                val state = withTimeoutOrNull(10_000) { service.connectionStateFlow.first { it == ConnectionState.DISCONNECTED } }
                if (state != ConnectionState.DISCONNECTED) {
                    Log.w("RideBleHeartbeat", "timed out waiting for GATT disconnect")
                    eventLog.log("系统连接层", ConnectionAction.DISCONNECT, LogStatus.FAILED, "等待 GATT 断开超时")
                }
                delay(1000)
            }
        }
    }

    /**
     * Sends 0xB1 with an empty payload in QUERY mode. Decoded RideFrameValue replies then go to
     * sensorEvents until finishQuery resets the mode.
     */
    override suspend fun queryDeviceState() {
        runGattOperation {
            runSerialized {
                mode = HeartbeatMode.QUERY
                sendFrame(RideFrame(0xB1, ByteArray(0)))
            }
        }
    }

    /**
     * require fails for any other action before any lock is taken or frame is sent. Action 0 sets
     * QUERY and sends payload [0]. Action 1 sets TRANSFER, sets flashActive and sends payload [1].
     * Action 0 does not clear service.flashActive.
     */
    override suspend fun requestFlashStatus(action: Int) {
        require(action == 0 || action == 1) { "Flash transfer status must be 0 (query) or 1 (transfer)" }
        runGattOperation {
            runSerialized {
                mode = if (action == 1) HeartbeatMode.TRANSFER else HeartbeatMode.QUERY
                // A transfer routes the device's 193 data frames to the transport's Flash queue,
                // which delivers them on the data channel, and marks the transfer active; both
                // are cleared by resetSession.
                if (action == 1) service.flashActive = true
                transferActive.value = action == 1
                sendFrame(RideFrame(0xC0, byteArrayOf(action.toByte())))
            }
        }
    }

    /**
     * lastCommandAt is set before the write, so it is set even when sendFrame throws. The label
     * puts every parameter into the Log.e line on failure.
     */
    override suspend fun sendB2Flow(command: CalibrationMode, format: Int, rideOrder: Int, dataMode: Int, vehicleType: Int) {
        runGattOperation("B2 flow command=$command, format=$format, rideOrder=$rideOrder, dataMode=$dataMode, vehicleType=$vehicleType") {
            runSerialized {
                lastCommandAt = System.currentTimeMillis()
                sendFrame(b2FlowFrame(command, format, rideOrder, dataMode, vehicleType))
            }
        }
    }

    /** The 0xB2 flow frame; a caller that already holds the operation lock sends it with sendFrame. */
    fun b2FlowFrame(command: CalibrationMode, format: Int, rideOrder: Int, dataMode: Int, vehicleType: Int) =
        RideFrame(0xB2, byteArrayOf(command.ordinal.toByte(), format.toByte(), rideOrder.toByte(), dataMode.toByte(), vehicleType.toByte()))

    /**
     * Takes no lock itself. While OTA is active, check throws IllegalStateException before
     * anything is written. Only 0xB9 frames are copied to the frame log.
     */
    suspend fun sendFrame(frame: RideFrame) {
        check(!service.otaActive) { "OTA upgrade is active" }
        service.writeFrame(frame, false)
        if (frame.commandId == 0xB9) {
            logger.logFrame(frame)
            Log.d("RideBleHeartbeat", "B9 APP发送成功 cmd=0x00B9 payloadSize=${frame.payload.size}")
        }
    }

    /**
     * Runs [sync] each time the link is up, for as long as the caller's coroutine lives
     * (ConnectionCollector); [sync] itself skips a link that is down again or in a Flash transfer.
     */
    suspend fun observe(sync: BleReconnectSync) {
        // Never returns normally, because collecting a StateFlow does not complete. sync.run
        // executes inside the collector, and StateFlow conflates values, so states that pass
        // during a slow run are not all seen.
        connectionStateFlow.collect { state -> if (state == ConnectionState.CONNECTED) sync.run() }
    }

    /**
     * Does not suspend. startAutoReconnect checks canReconnect again and also skips a reconnect
     * that is already running.
     */
    override fun reconnectIfNeeded() {
        if (!canReconnect()) return
        val target = gattSource.loadDevice() ?: return
        if (connectionState.value == ConnectionState.CONNECTED) return
        startAutoReconnect(target)
    }

    /**
     * Addresses are compared ignoring case. With no stored device, stored?.address is null and
     * matches only a null address. CONNECTING counts only while this manager is connecting or auto
     * reconnecting. Otherwise the transport's own state decides, so an app state of DISCONNECTED
     * with a transport still CONNECTED gives true.
     */
    override suspend fun isConnectedTo(device: RideDevice): Boolean {
        if (userDisconnected) return false
        val stored = gattSource.loadDevice()
        if (!stored?.address.equals(device.address, ignoreCase = true)) return false
        val state = connectionState.value
        if (state == ConnectionState.CONNECTED) return true
        if (state == ConnectionState.RECONNECTING) return true
        if (state == ConnectionState.CONNECTING && (connecting || autoReconnecting)) return true
        return service.connectionStateFlow.first() == ConnectionState.CONNECTED
    }

    override fun isBluetoothEnabled() = service.bluetoothEnabledFlow.value

    /**
     * Waits for Bluetooth with no timeout, then checks canReconnect again, because the flags may
     * have changed while it waited.
     */
    suspend fun waitForBluetooth(): Boolean {
        if (!canReconnect()) return false
        if (service.bluetoothEnabledFlow.value) return true
        Log.d("RideBleHeartbeat", "reconnect paused until bluetooth is enabled")
        service.bluetoothEnabledFlow.first { it }
        return canReconnect()
    }

    /**
     * Returns at once if the transport is already DISCONNECTED. Otherwise it asks for a disconnect
     * and waits up to 10 s, throwing IllegalStateException on timeout. After a close it pauses 1
     * s. waitingForClose is reset even when it throws.
     */
    override suspend fun awaitPreviousDisconnect() {
        if (service.connectionStateFlow.first() == ConnectionState.DISCONNECTED) return
        waitingForClose = true
        try {
            service.disconnectDevice()
            withTimeoutOrNull(10_000) { service.connectionStateFlow.first { it == ConnectionState.DISCONNECTED } } ?: throw IllegalStateException("Timed out waiting for the previous BLE connection to close")
        } finally {
            waitingForClose = false
        }
        delay(1000)
    }

    /**
     * For example, after a successful connectDevice armed is true and the others are false, so
     * this is true. During connectDevice, or after disconnectDevice, it is false.
     */
    private fun canReconnect() = armed && !userDisconnected && !stopping && !connecting

    /**
     * Mutex is not reentrant, so calling runSerialized again inside block suspends forever.
     */
    suspend fun <T> runSerialized(block: suspend () -> T): T {
        return operationLock.withLock { block() }
    }

    /**
     * Any exception other than cancellation is logged, reported on messages and swallowed, so the
     * caller continues.
     */
    suspend fun runInBackground(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.log("后台处理失败", "appState=${connectionState.value}", error = e)
            reportError(e)
            Log.e("RideBleHeartbeat", "BLE background operation failed", e)
        }
    }

    internal fun systemClock(): Long = System.currentTimeMillis()

    /** A connection log line; a given [frame] is also written to the frame log. */
    internal fun logEvent(tag: String, action: ConnectionAction, status: LogStatus, message: String, frame: FlashTransportFrame? = null) {
        eventLog.log(tag, action, status, message)
        frame?.let { logger.logFrame(it.frame) }
    }

    internal fun logTrace(frame: FlashTransportFrame) = logger.traceFrame(frame.frame)

    /** Connects [link] to the stored device; without one nothing happens. */
    suspend fun connect(link: Connection) {
        link.connect(gattSource.loadDevice() ?: return)
    }

    fun disconnect(link: Connection) = link.disconnectDevice()

    /**
     * Failures are rethrown after they are reported. The transport state is read inside
     * runCatching so that a failure there cannot hide the original exception; it then shows as
     * null. Log.e is written only when a label is given, but logger always records the failure.
     */
    override suspend fun <T> runGattOperation(label: String?, block: suspend () -> T): T {
        try {
            return block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val gattState = runCatching { service.connectionStateFlow.first() }.getOrNull()
            if (label != null) Log.e("RideBleHeartbeat", "BLE operation failed: $label, appState=${connectionState.value}, gattState=$gattState", e)
            logger.log(if (label == null) "操作失败" else "操作失败：$label", "appState=${connectionState.value} | gattState=$gattState", error = e)
            reportError(e)
            throw e
        }
    }

    /**
     * autoReconnecting is set before the job launches, so a second call made right after this one
     * returns early even before the job starts running.
     */
    override fun startAutoReconnect(device: RideDevice) {
        if (!canReconnect()) return
        if (autoReconnecting || reconnectJob?.isActive == true) return
        autoReconnecting = true
        // A link brought back without connectDevice (the foreground reconnect) is watched too.
        if (sessionJob?.isActive != true) sessionJob = scope.launch { connectSession(service, device) }
        eventLog.log("系统连接层", ConnectionAction.RECONNECT, LogStatus.STARTED, "device=${device.address}")
        Log.d("RideBleHeartbeat", "bounded auto reconnect started address=${device.address}")
        reconnectJob = scope.launch {
            try {
                HeartbeatReconnectJob(this@BleHeartbeatManager, device)(this)
                // Success is logged only if the app state reads CONNECTED when the reconnect job
                // returns.
                if (connectionState.value == ConnectionState.CONNECTED) {
                    eventLog.log("系统连接层", ConnectionAction.RECONNECT, LogStatus.SUCCESS, "device=${device.address}")
                }
            } finally {
                // Cleared in finally so that a cancelled or failed attempt does not block later
                // reconnects.
                // A RECONNECTING that the state collector wrote as the attempts ended gives way to
                // the link's own state.
                synchronized(connectionState) {
                    autoReconnecting = false
                    if (connectionState.value == ConnectionState.RECONNECTING) connectionState.value = service.connectionStateFlow.value
                }
            }
        }
    }

    /**
     * One step of a connect session: a drop while the manager is armed starts the auto reconnect
     * to [device]; once a disconnect was asked for (disarmed) the next drop ends the session.
     */
    internal fun handleSessionEvent(event: ConnectionState, device: RideDevice): Boolean {
        if (event != ConnectionState.DISCONNECTED) return false
        if (!armed) return true
        startAutoReconnect(device)
        return false
    }

    /**
     * Holds no lock of its own. finishQuery calls it under both locks, and disconnectDevice calls
     * it under connectLock only.
     */
    override fun resetSession() {
        frameParser.buffer.clear()
        service.flashActive = false
        lastCommandAt = null
        mode = HeartbeatMode.IDLE
        transferActive.value = false
    }

    /**
     * Only frames with command 0xA3 that decode to RideData are emitted, in order. Every other
     * frame decoded from the payload is dropped.
     */
    private suspend fun emitRideData(payload: ByteArray) {
        val frames = frameParser.decode(payload)
        val rideData = if (frames.isEmpty()) {
            emptyList()
        } else {
            frames.filter { it.commandId == 0xA3 }.mapNotNull { decodeMessage(it) as? RideData }
        }
        for (data in rideData) {
            sensorEvents.emit(data)
        }
    }

    /**
     * The steps run in this order. A data-channel 193 frame in TRANSFER mode is acknowledged,
     * decoded and then left. Otherwise the frame is acknowledged if needed, announced as
     * FrameReceived and decoded. The decoded message is then fanned out to sensorEvents, the flash
     * log, lastSensorReport and messages.
     */
    suspend fun handleIncomingFrame(f: RideFrame, dataChannel: Boolean) {
        if (f.commandId == 0xB9) {
            logger.traceFrame(f)
            val payloadSize = f.payload.size
            Log.d("RideBleHeartbeat", "B9 设备回包 cmd=0x00B9 payloadSize=$payloadSize confirmed=${payloadSize == 0}")
        }
        // A 193 frame on the control channel, or outside TRANSFER, falls through to the generic
        // handling below.
        if (dataChannel && mode == HeartbeatMode.TRANSFER && f.commandId == 193) {
            sendFrame(RideFrame(193, ByteArray(0)))
            emitRideData(f.payload)
            return
        }
        if (f.commandId == 0xA1) {
            val message = decodeMessage(f) as? Heartbeat
            if (message != null) {
                postureFlag.value   = message.postureFlag
                rideStatus.value      = message.rideStatus?.takeIf { it in 0..2 }
                batteryPercent.value  = message.batteryPercent.takeIf { it in 0..100 }
                heartbeatSignal.value = message.signalStrength
                // For example, 123 decivolts becomes 12.3 V.
                voltage.value         = message.batteryVoltageDecivolts?.let { it / 10.0 }
                charging.value        = message.chargingStatus
                vehicleType.value     = message.vehicleType
                lux.value             = message.ambientLightLux
                version.value         = message.firmwareVersion
                // Published last: a wait for the installation flag (isDeviceReadyAfterDelay) reads
                // this heartbeat's other fields, such as the vehicle type, once it returns.
                installationFlag.value = message.installationFlag
                Log.d(
                    "RideBleHeartbeat",
                    "heartbeat signal=${message.signalStrength} installationFlag=${message.installationFlag} postureFlag=${message.postureFlag} rideStatus=${message.rideStatus} battery=${message.batteryPercent}% voltage=${voltage.value}V charging=${message.chargingStatus} lux=${message.ambientLightLux} version=${message.firmwareVersion} vehicleType=${message.vehicleType}"
                )
            }
            // Acknowledge with the current time in seconds, little-endian.
            val ts = System.currentTimeMillis() / 1000
            // Sent even when the heartbeat fails to decode. For example, ts = 1000 goes out as
            // bytes E8 03 00 00.
            sendFrame(
                RideFrame(0xA1, byteArrayOf(ts.toByte(), (ts ushr 8).toByte(), (ts ushr 16).toByte(), (ts ushr 24).toByte()))
            )
        } else if (f.commandId in ProtocolCommands.deviceCommandRange && f.commandId !in setOf(165, 163)) {
            sendFrame(RideFrame(f.commandId, ByteArray(0)))
        }
        // Emitted for every frame that reaches this point, including frames that fail to decode.
        messageChannel.emit(FrameReceived(f.commandId, f.payload))
        val message = decodeMessage(f)
        // An undecodable frame outside the device command range is dropped without a log line.
        if (message == null) {
            if (f.commandId in ProtocolCommands.deviceCommandRange) {
                logger.log("协议解析失败", "payloadSize=${f.payload.size}", f.commandId, f)
                messageChannel.emit(ProtocolError(f.commandId, f.payload.size))
            }
            return
        }
        val streamed = dataChannel && message is RideData
        // && binds tighter than ||, so this means (QUERY mode and QueryResponse) or ride data,
        // streamed or live.
        if (mode == HeartbeatMode.QUERY && message is RideFrameValue || message is RideData) {
            sensorEvents.emit(message)
        }
        if (f.commandId == 165) {
            // This relies on decodeMessage returning PositionMeasurement for command 165; any other
            // type throws ClassCastException.
            val position = message as PositionMeasurement
            Log.d(
                "RideBleInstallPosition",
                "payload=${f.payload.joinToString(" ") { "%02X".format(it) }} overlapped=${position.overlapped} row=${position.row} column=${position.column} ambientLight=${position.ambientLight} obstacleFlag=${position.obstacleFlag}"
            )
        }
        // A frame on the data channel that decodes to RideData is not logged. Any other 163 or 164
        // frame is logged.
        if (!streamed && (f.commandId == 163 || f.commandId == 164)) {
            appendFlashLog(f)
        }
        val isRideData = message is RideData
        // Only control-channel ride data updates lastSensorReport.
        if (message is RideData && !streamed) {
            lastSensorReport.value = message
        }
        // Ride data never reaches messages; it goes to sensorEvents (live data also updates
        // lastSensorReport).
        if (!streamed && !isRideData) {
            messageChannel.emit(DeviceMessage(message))
        }
    }

    // Appends the frame to the flash log, rotating the files once the log would exceed 5 MiB.
    private fun appendFlashLog(frame: RideFrame) {
        synchronized(flashStore.lock) {
            val line = formatFrameLine(flashStore.clock(), frame) + System.lineSeparator()
            flashStore.file.parentFile?.mkdirs()
            if (flashStore.file.exists()) {
                val length = flashStore.file.length()
                val bytes = line.toByteArray(Charsets.UTF_8)
                if (length + bytes.size > 5242880L) {
                    for (index in 2 downTo 1) {
                        val source = if (index == 1) flashStore.file else flashStore.rotatedFile(index - 1)
                        if (source.exists()) {
                            Files.move(source.toPath(), flashStore.rotatedFile(index).toPath(), StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                }
            }
            flashStore.file.appendText(line)
        }
    }

    /**
     * Does not suspend, because messageChannel drops its oldest entry when full. An exception with
     * no message is reported with the fallback text.
     */
    suspend fun reportError(err: Exception) = messageChannel.emit(ErrorState(err.message ?: "Bluetooth operation failed"))

    /**
     * Resets only if the mode is still QUERY, so a TRANSFER started since the query is left
     * running.
     */
    override suspend fun finishQuery() {
        queryLock.withLock {
            runSerialized {
                if (mode == HeartbeatMode.QUERY) {
                    resetSession()
                }
            }
        }
    }

}
