/*
 * Stand-in for the scooter's sensor device (the BLE unit on the scooter), which is a device of its own
 * and not rebuilt here. For tests and local runs only. Covers the device's firmware side of the link:
 * the heartbeat (0xA1) and its time answer, the state query (0xB1), ride start/pause/resume/end
 * (0xB2) with the ride data stream (0xA3), installation and posture calibration (0xB2, 0xB3, 0xB8,
 * 0xB9; reports 0xA2, 0xA5, 0xA8), the Flash status and transfer (0xB4 / 0xC0, 0xA7, 193),
 * clearing the Flash (0xB7), pending ride orders (0xB6) and OTA (209-212, then a reboot). The radio
 * side is GattPeer, the frame format DeviceFrames; both are the stand-in's own code.
 *
 * Use inside a Robolectric test with the adapter enabled (ShadowBluetoothAdapter.setEnabled(true))
 * and a running main looper (LooperMode INSTRUMENTATION_TEST): `SensorDevice().start()` advertises
 * at once; `stop()` at the end. All device work runs on one thread of its own; the fields below are
 * what a test drives and reads.
 */
package stubs.device

import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** One sample of the device's sensors, in the fields of a 0xA3 ride data frame. */
data class RideSample(
    val ax: Float = 0f,
    val ay: Float = 0f,
    val az: Float = 9.8f,
    val gx: Float = 0f,
    val gy: Float = 0f,
    val gz: Float = 0f,
    /** 64 time-of-flight distances (mm), one per zone of the 8 x 8 sensor. */
    val tof: List<Int> = List(64) { 800 },
    val posture: Int = 0,
    val slopeLevel: Int = 0,
    val realtimeSlope: Float = 0f,
    val cadence: Int = 0,
)

/** A ride data record kept in the device Flash, handed over in a Flash transfer. */
data class FlashRecord(val rideOrder: Int, val timestampSeconds: Long, val sample: RideSample = RideSample())

/** What the installation calibration measures, in the fields of a 0xA5 frame. */
data class InstallPosition(
    val overlapped: Int = 0,
    val row: Int = 3,
    val column: Int = 3,
    val ambientLightLux: Long = 200,
    val obstacleFlag: Int = 0,
)

class SensorDevice(
    val address: String = "C4:4F:33:6A:10:01",
    /** Advertised name; the app's scanner takes names starting with SQB101_ or TS_. */
    val name: String = "SQB101_6A1001",
    /** Single-digit major.minor.patch, sent as one number (1.2.3 is 123), as the app encodes it. */
    @Volatile var firmwareVersion: String = "1.0.0",
) {
    @Volatile var batteryPercent = 80
    @Volatile var batteryDecivolts = 372
    /** 0 not charging, 1 charging; the app passes it on as it comes. */
    @Volatile var charging = 0
    @Volatile var signalStrength = 90
    @Volatile var ambientLightLux = 200L
    /** 0 not calibrated, 1 calibration running, 2 calibrated; the same for [postureFlag]. */
    @Volatile var installationFlag = 0
    @Volatile var postureFlag = 0
    /** 0 road, 1 mountain; taken from each 0xB2 command. */
    @Volatile var vehicleType = 0
    /** 0 no ride, 1 riding, 2 paused. */
    @Volatile var rideStatus = 0
    @Volatile var rideOrder = 0
    @Volatile var sample = RideSample()
    @Volatile var position = InstallPosition()
    @Volatile var heartbeatIntervalMs = 1_000L
    @Volatile var rideDataIntervalMs = 1_000L
    /** Answer every OTA start (209) with status 1, rejected. */
    @Volatile var rejectOta = false
    @Volatile var rebootMs = 1_500L
    /** Orders the device reports to 0xB6. */
    val pendingOrders: MutableList<Int> = CopyOnWriteArrayList()
    /** The device Flash: records a transfer hands over, oldest first. Rides without a link add here. */
    val flashRecords: ConcurrentLinkedQueue<FlashRecord> = ConcurrentLinkedQueue()
    val framesReceived: MutableList<DeviceFrame> = CopyOnWriteArrayList()
    val framesSent: MutableList<DeviceFrame> = CopyOnWriteArrayList()
    /** The app's clock from its last heartbeat answer (seconds), or null before the first. */
    @Volatile var appTimeSeconds: Long? = null
        private set
    /** Bytes of the current or last OTA image, in order of offset. */
    val firmwareBytes: ByteArray get() = lastOta?.let { it.image.copyOf(it.received) } ?: ByteArray(0)
    @Volatile var rebooting = false
        private set

    /** Switch for the radio link: false drops the link and stops advertising until set back. */
    @Volatile var inRange = true
        set(value) {
            field = value
            if (!value) peer?.drop(GattPeer.GATT_CONN_TIMEOUT)
        }

    /** False: the device is out of reach while its link is still up; it takes and sends nothing. */
    @Volatile var answering = true

    /**
     * Set: the device refuses each 0xB2 flow command with this action (1 posture calibration): the
     * write is answered with an ATT error status (GattPeer.WRITE_REFUSED) and not taken.
     */
    @Volatile var refusedFlowAction: Int? = null

    /** False: the device takes the gyro step's 0xB3 but never finishes its installation calibration (the flag stays 1). */
    @Volatile var finishesInstallation = true

    val connected: Boolean get() = peer?.connected == true

    private lateinit var worker: ScheduledExecutorService
    private var peer: GattPeer? = null
    private val reader = DeviceFrameReader()
    private var lastHeartbeat = 0L
    private var lastRideData = 0L
    private var lastPosition = 0L
    private var lastAdvert = 0L
    private var appTimeAt = 0L
    private var transferring = false
    private var inFlight: FlashRecord? = null
    @Volatile private var ota: OtaSession? = null
    @Volatile private var lastOta: OtaSession? = null

    private class OtaSession(val size: Int, val sha256: ByteArray, val versionCode: Int) {
        val image = ByteArray(size)
        var received = 0
    }

    fun start(): SensorDevice {
        worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "sensor-device").apply { isDaemon = true } }
        peer = GattPeer(address, name, radio, worker)
        worker.scheduleWithFixedDelay({ runCatching { tick() }.onFailure { it.printStackTrace() } }, 0, TICK_MS, TimeUnit.MILLISECONDS)
        return this
    }

    fun stop() {
        peer?.close()
        worker.shutdownNow()
    }

    /** A link loss: the link drops once, and the device advertises again. */
    fun dropLink() {
        peer?.drop(GattPeer.GATT_CONN_TIMEOUT)
    }

    /** The rider held the posture: posture calibration done (flag 2, frame 0xA2). */
    fun completePostureCalibration() = onWorker {
        postureFlag = 2
        send(0xA2, ByteArray(0))
    }

    /** 0xA8: the device asks for a new calibration; 0 installation, 1 posture. Its flag goes back to 0. */
    fun requestRecalibration(kind: Int) = onWorker {
        if (kind == 0) installationFlag = 0 else postureFlag = 0
        send(0xA8, byteArrayOf(kind.toByte()))
    }

    /** Sends any frame to the app. */
    fun sendFrame(command: Int, payload: ByteArray) = onWorker { send(command, payload) }

    fun received(command: Int): List<DeviceFrame> = framesReceived.filter { it.command == command }

    /** Waits until [count] frames of [command] have come in; returns them, or null on timeout. */
    fun awaitFrames(command: Int, count: Int = 1, timeoutMs: Long = 5_000): List<DeviceFrame>? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            received(command).takeIf { it.size >= count }?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    private fun onWorker(block: () -> Unit) {
        // After stop() the radio may still report the link going down; a stopped device ignores it.
        if (!worker.isShutdown) runCatching { worker.execute(block) }
    }

    private val radio = object : GattPeer.Device {
        override val accepting: Boolean get() = inRange && !rebooting
        override val answering: Boolean get() = this@SensorDevice.answering
        override fun refuses(bytes: ByteArray): Boolean =
            bytes.size > 6 && DeviceCodec.u16(bytes, 4) == 0xB2 && bytes[6].toInt() == refusedFlowAction
        override fun onLinkUp() = onWorker { reader.clear() }
        // The first heartbeat goes out as soon as the app listens.
        override fun onNotifying() = onWorker { lastHeartbeat = 0L }
        override fun onLinkDown() = onWorker {
            transferring = false
            inFlight = null
        }
        override fun onBytes(bytes: ByteArray) = onWorker { reader.feed(bytes).forEach(::handle) }
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        val peer = peer ?: return
        if (!peer.connected) {
            if (inRange && !rebooting && now - lastAdvert >= ADVERTISING_MS) {
                lastAdvert = now
                peer.advertise()
            }
            // Riding without a link: the samples go to the Flash, for a later transfer.
            if (rideStatus == 1 && now - lastRideData >= rideDataIntervalMs) {
                lastRideData = now
                flashRecords += FlashRecord(rideOrder, clockSeconds(), sample)
            }
            return
        }
        if (!peer.notifying || !answering) return
        if (now - lastHeartbeat >= heartbeatIntervalMs) heartbeat()
        if (rideStatus == 1 && now - lastRideData >= rideDataIntervalMs) {
            lastRideData = now
            send(0xA3, ridePayload(rideOrder, clockSeconds(), sample))
        }
        if (installationFlag == 1 && now - lastPosition >= heartbeatIntervalMs) {
            lastPosition = now
            val p = position
            send(0xA5, PayloadWriter().u8(p.overlapped).u8(p.row).u8(p.column).u32(p.ambientLightLux).u8(p.obstacleFlag).build())
        }
    }

    private fun send(command: Int, payload: ByteArray) {
        val frame = DeviceFrame(command, payload)
        if (peer?.notify(DeviceCodec.encode(command, payload)) == true) framesSent += frame
    }

    /** The device clock: the app's time from its last heartbeat answer, run on; the wall clock before. */
    private fun clockSeconds(): Long {
        val base = appTimeSeconds ?: return System.currentTimeMillis() / 1000
        return base + (System.currentTimeMillis() - appTimeAt) / 1000
    }

    /**
     * 0xA1, the 16-byte form: signal, installation flag, posture flag, ride status, battery %,
     * voltage (0.1 V, 2 bytes), byte 7 (0: the 16-byte form moves charging to byte 15 and the app
     * reads nothing here), ambient light (lux, 4 bytes), firmware version (2 bytes), vehicle type,
     * charging.
     */
    private fun heartbeat() {
        lastHeartbeat = System.currentTimeMillis()
        send(
            0xA1,
            PayloadWriter().u8(signalStrength).u8(installationFlag).u8(postureFlag).u8(rideStatus).u8(batteryPercent)
                .u16(batteryDecivolts).u8(0).u32(ambientLightLux).u16(versionCode(firmwareVersion)).u8(vehicleType)
                .u8(charging).build(),
        )
    }

    /** 0xA3, the 167-byte form (with real-time slope and cadence). */
    private fun ridePayload(order: Int, seconds: Long, s: RideSample): ByteArray {
        val w = PayloadWriter().u32(order.toLong()).u32(seconds)
            .f32(s.ax).f32(s.ay).f32(s.az).f32(s.gx).f32(s.gy).f32(s.gz)
        (0 until 64).forEach { w.u16(s.tof.getOrElse(it) { 0 }) }
        return w.u8(s.posture).u8(s.slopeLevel).f32(s.realtimeSlope).u8(s.cadence).build()
    }

    private fun handle(frame: DeviceFrame) {
        framesReceived += frame
        val p = frame.payload
        when (frame.command) {
            // The app's answer to a heartbeat: its clock, in seconds.
            0xA1 -> if (p.size == 4) {
                appTimeSeconds = DeviceCodec.u32(p, 0)
                appTimeAt = System.currentTimeMillis()
            }
            // State query: a heartbeat at once. It also ends a running Flash transfer (the app's
            // stopFlashTransfer sends it).
            0xB1 -> {
                transferring = false
                inFlight = null
                heartbeat()
            }
            0xB2 -> flow(p)
            // Installation confirmed by the rider: calibrated, if a calibration is running. The
            // device reports the new flag at once.
            0xB3 -> if (installationFlag == 1 && finishesInstallation) {
                installationFlag = 2
                heartbeat()
            }
            0xB4, 0xC0 -> flash(p)
            0xB6 -> send(0xB6, PayloadWriter().apply { pendingOrders.forEach { u32(it.toLong()) } }.build())
            // Clear the Flash. The app waits for no answer, so none is sent.
            0xB7 -> flashRecords.clear()
            // Stop a running calibration: 0 installation, 1 posture. A finished one stays finished.
            0xB8 -> when (p.getOrNull(0)?.toInt()) {
                0 -> if (installationFlag == 1) installationFlag = 0
                1 -> if (postureFlag == 1) postureFlag = 0
            }
            // Clear both calibration flags; answered with an empty 0xB9, which the app logs.
            0xB9 -> {
                installationFlag = 0
                postureFlag = 0
                send(0xB9, ByteArray(0))
            }
            193 -> if (p.isEmpty()) flashAcked()
            209 -> otaStart(p)
            210 -> otaData(p)
            211 -> otaFinish()
            // Abort: the image is dropped. The app waits for no answer, so none is sent.
            212 -> ota = null
            // 0xA2-0xA9 with an empty payload are the app's acknowledgements; nothing to do.
        }
    }

    /** 0xB2 (sendB2Flow): action, data format, ride order, data mode, vehicle type, one byte each. */
    private fun flow(p: ByteArray) {
        if (p.size != 5) return
        val order = p[2].toInt() and 0xFF
        vehicleType = p[4].toInt() and 0xFF
        when (p[0].toInt()) {
            0 -> {
                installationFlag = 1
                lastPosition = 0L
                heartbeat()
            }
            1 -> postureFlag = 1
            // Start and resume both (re)start the stream under the order given.
            2, 4 -> {
                rideOrder = order
                rideStatus = 1
                lastRideData = 0L
            }
            3 -> if (rideStatus == 1) rideStatus = 2
            5 -> rideStatus = 0
        }
    }

    /**
     * Flash status (0) answers 0xA7 with the number of stored records. Transfer (1) hands the records
     * over one at a time: each goes as a 193 frame whose payload is the record's own 0xA3 frame, and
     * the next follows the app's empty 193. The app's side leaves the end open: after the last record
     * nothing more is sent; a status query then reports 0.
     */
    private fun flash(p: ByteArray) {
        when (p.getOrNull(0)?.toInt()) {
            0 -> send(0xA7, PayloadWriter().u32(flashRecords.size.toLong()).build())
            1 -> {
                transferring = true
                sendRecord()
            }
        }
    }

    private fun sendRecord() {
        val record = flashRecords.peek()
        inFlight = record
        if (record == null) {
            transferring = false
            return
        }
        send(193, DeviceCodec.encode(0xA3, ridePayload(record.rideOrder, record.timestampSeconds, record.sample)))
    }

    private fun flashAcked() {
        val record = inFlight ?: return
        if (!transferring) return
        flashRecords.remove(record)
        sendRecord()
    }

    /**
     * 209: size (4 bytes), SHA-256 (32), target version (2). Status 0 accepted, 1 rejected (on
     * [rejectOta] or an empty image), 2 already current (the target is the running version).
     */
    private fun otaStart(p: ByteArray) {
        val status = when {
            p.size != 38 || rejectOta -> 1
            DeviceCodec.u32(p, 0) == 0L -> 1
            DeviceCodec.u16(p, 36) == versionCode(firmwareVersion) -> 2
            else -> 0
        }
        if (status == 0) {
            ota = OtaSession(DeviceCodec.u32(p, 0).toInt(), p.copyOfRange(4, 36), DeviceCodec.u16(p, 36))
            lastOta = ota
        }
        send(209, byteArrayOf(status.toByte()))
    }

    /** 210: offset (4 bytes) and 1-232 image bytes; rejected unless it continues the image in order. */
    private fun otaData(p: ByteArray) {
        val session = ota
        val ok = session != null && p.size > 4 && DeviceCodec.u32(p, 0) == session.received.toLong() &&
            session.received + p.size - 4 <= session.size
        if (ok) {
            p.copyInto(session!!.image, session.received, 4)
            session.received += p.size - 4
        }
        send(210, byteArrayOf(if (ok) 0 else 1))
    }

    /** 211: accepted when the whole image is in and its SHA-256 matches; the device then reboots. */
    private fun otaFinish() {
        val session = ota
        val ok = session != null && session.received == session.size &&
            MessageDigest.getInstance("SHA-256").digest(session.image).contentEquals(session.sha256)
        send(211, byteArrayOf(if (ok) 0 else 1))
        if (ok) {
            ota = null
            reboot(session!!.versionCode)
        }
    }

    /** Drops the link, stays silent for [rebootMs], and comes back advertising the new version. */
    private fun reboot(versionCode: Int) {
        rebooting = true
        worker.schedule({
            peer?.drop(GattPeer.GATT_CONN_TERMINATE_PEER_USER)
            firmwareVersion = "${versionCode / 100 % 10}.${versionCode / 10 % 10}.${versionCode % 10}"
            rideStatus = 0
            installationFlag = installationFlag.takeIf { it == 2 } ?: 0
            postureFlag = postureFlag.takeIf { it == 2 } ?: 0
        }, REBOOT_DELAY_MS, TimeUnit.MILLISECONDS)
        worker.schedule({ rebooting = false }, REBOOT_DELAY_MS + rebootMs, TimeUnit.MILLISECONDS)
    }

    private fun versionCode(version: String): Int =
        Regex("\\d+").findAll(version).joinToString("") { it.value }.toIntOrNull() ?: 0

    private companion object {
        const val TICK_MS = 20L
        const val ADVERTISING_MS = 100L
        /** Time between the 211 answer and the reboot, so the answer leaves first. */
        const val REBOOT_DELAY_MS = 200L
    }
}
