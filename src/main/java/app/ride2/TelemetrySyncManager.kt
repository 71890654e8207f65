package app.ride2

import android.util.Log
import app.ride3.BleClient
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import app.ride3.DeviceStore
import app.time.TimeProvider
import app.util.sensorSampleToJson
import com.valvivio.novuto.core.data.telemetry.DeviceFlashTelemetryEntity
import com.valvivio.novuto.core.data.telemetry.FlashTelemetryRepository
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import scooter.link.RideData
import scooter.link.RideFrameValue

/**
 * The device Flash sync (the "HomeFlash" sync, also named FlashTelemetryController): a round asks
 * the device how many records its Flash holds (0xA7), has them handed over (193 frames), stores
 * each in Room device_flash_telemetry and then uploads the device's due rows through
 * [FlashTelemetryUploader]. MainActivity starts [sync]; the H5 bridge calls [requestTransfer] and
 * [stopTransfer].
 */
/** The Flash round's sensor event source (ResultCollector). */
typealias SensorEventRelay = TelemetrySyncManager

class TelemetrySyncManager(
    bleClient: BleClient,
    private val deviceStore: DeviceStore,
    dao: TelemetryDao,
    private val repository: FlashTelemetryRepository,
    private val uploader: FlashTelemetryUploader,
    private val timeProvider: TimeProvider,
) {
    val bleClient = bleClient as BleHeartbeatManager
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** MainActivity's HomeFlash job; started again only when the last one is no longer active. */
    var syncJob: Job? = null

    /** A round's upload, and the context it runs in, as MainActivity ends them (DispatchLambda kind 9). */
    var uploadJob: CompletableDeferred<Unit>? = null
    var uploadContext: Job? = null

    private val rideActive = ActiveSessionCheck(dao)

    /** One round at a time, whoever asks for it. */
    private val roundLock = Mutex()

    /** The running round's stop signal; [stopTransfer] completes it with false. */
    @Volatile
    private var stopSignal: CompletableDeferred<Boolean>? = null

    @Volatile
    private var deviceSn = ""

    /** The running round's channel, which [forwardFlashEvents] fills. */
    @Volatile
    private var roundChannel: Channel<Any?>? = null

    /** The device's record count from its 0xA7 answer; null until it comes. */
    @Volatile
    var expectedRecords: Long? = null
        private set

    @Volatile
    var receivedRecords = 0L
        private set

    /** Runs one round each time the device connects (DeviceStateCollector3). */
    suspend fun sync() = DeviceStateCollector3(this).run()

    /**
     * The bridge's requestFlashTransfer: one round in this manager's scope, so the call returns at
     * once. Asked while a round runs, that round is the transfer (its stop ends it).
     */
    fun requestTransfer(): Job = scope.launch { if (!roundLock.isLocked) onConnected(BRIDGE_ROUND) }

    /** The bridge's stopFlashTransfer: ends the running round, or sends the state query that ends a transfer. */
    suspend fun stopTransfer() {
        val signal = stopSignal
        if (signal != null) signal.complete(false) else bleClient.queryDeviceState()
    }

    /**
     * One round with the connected device, then the upload of its due rows. Skipped while a ride
     * session is active (its data streams live) or when no device is bound.
     */
    suspend fun onConnected(roundLabel: String = HOME_ROUND): Boolean = roundLock.withLock {
        if (rideActive()) return false
        deviceSn = deviceStore.loadDevice()?.name?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        expectedRecords = null
        receivedRecords = 0L
        val signal = CompletableDeferred<Boolean>()
        stopSignal = signal
        val completed = try {
            HomeFlashSyncCoroutine(this, signal, roundLabel).run(scope)
        } finally {
            stopSignal = null
        }
        val upload = uploader.syncDevice(deviceSn)
        Log.d(TAG, "$roundLabel round completed=$completed records=$receivedRecords/$expectedRecords upload=$upload")
        completed
    }

    /** Hands the device's sensor events on to the round (ResultCollector). */
    suspend fun forwardFlashEvents(channel: Channel<Any?>) {
        roundChannel = channel
        ResultCollector(this, channel).run()
    }

    /** Hands the link's states on to the round (RideStateCollector); a drop ends the round. */
    suspend fun watchJob(channel: SendChannel<Any>): Nothing = RideStateCollector(this, channel)(scope)

    /** A Flash event of the round: the record count, or a record to store and count. */
    internal suspend fun onFlashEvent(event: Any?) {
        if (event is RideFrameValue) {
            expectedRecords = event.rideFrame
        } else if (event is RideData) {
            store(event)
            receivedRecords++
        }
    }

    /**
     * After a transfer: the state query ends it on the device (a dead link is no error here). The
     * device drops each record once it is acknowledged, and records are acknowledged before they
     * are stored, so the round waits until no more come in before the link leaves Flash mode, or
     * until it has as many as the device counted (live ride data comes in beside them).
     */
    suspend fun finishStartedRound() {
        ReconnectStopJob(this).run()
        var stored: Long
        do {
            stored = receivedRecords
            delay(SETTLE_MS)
            // What came in meanwhile is still in the round's channel: stored here.
            roundChannel?.let { channel -> while (true) onFlashEvent(channel.tryReceive().getOrNull() ?: break) }
        } while (receivedRecords != stored && receivedRecords < (expectedRecords ?: 0L))
        bleClient.resetSession()
    }

    suspend fun finishIdleRound() {
        bleClient.finishQuery()
    }

    private suspend fun store(frame: RideData) {
        val timestamp = frame.timestampSeconds * 1000L
        val payload = sensorSampleToJson(
            RideTelemetryPoint(
                timestamp, frame.rideOrder,
                frame.ax.toDouble(), frame.ay.toDouble(), frame.az.toDouble(),
                frame.gx.toDouble(), frame.gy.toDouble(), frame.gz.toDouble(),
                null, null, null, null,
                null, frame.tof.joinToString(",", "[", "]"), frame.posture, frame.slopeLevel,
                frame.realtimeSlope?.toDouble(), frame.cadence?.toDouble(),
                null, null, null,
            )
        )
        val now = timeProvider.epochMillis()
        repository.saveIgnoringDuplicate(
            DeviceFlashTelemetryEntity(deviceSn, frame.rideOrder, timestamp, payload, now, 0, now)
        )
    }

    private companion object {
        const val TAG = "HomeFlashSync"
        const val HOME_ROUND = "HomeFlash"
        const val BRIDGE_ROUND = "H5"
        const val SETTLE_MS = 300L
    }
}
