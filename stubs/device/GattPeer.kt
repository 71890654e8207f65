/*
 * Stand-in for the scooter's sensor device: its radio side, at the Android Bluetooth boundary through
 * Robolectric's Bluetooth shadows. For tests and local runs only. Covers: advertising (scan results to
 * the LE scans the app has running), taking the GATT connection the app opens (a connection
 * interceptor on ShadowBluetoothDevice), the Nordic UART service (RX written by the app, TX notifying
 * with its CCCD), the MTU exchange, notification enable, the bytes the app writes, notifications to
 * the app split by the MTU and sent one per connection event, refusing connections while out of range, and dropping the link.
 *
 * The shadows answer GATT calls at once, inside the call; a real stack answers later on the handler
 * thread. Link therefore stands between the shadow and the app's callback and posts every callback to
 * the main looper, as the stack does. The test needs a running main looper: LooperMode
 * INSTRUMENTATION_TEST, or idling the main looper while it waits.
 */
package stubs.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

internal class GattPeer(
    private val address: String,
    private val name: String,
    private val device: Device,
    private val clock: ScheduledExecutorService,
) {
    /** What the radio reports to the device's firmware; called on the main thread. */
    interface Device {
        val accepting: Boolean
        /** False while the device is out of reach but its link has not timed out yet. */
        val answering: Boolean
        /** True: the device refuses this write (one whole frame) with an ATT error and takes none of it. */
        fun refuses(bytes: ByteArray): Boolean
        fun onLinkUp()
        fun onNotifying()
        fun onLinkDown()
        fun onBytes(bytes: ByteArray)
    }

    private val main = Handler(Looper.getMainLooper())
    private val remote: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    @Volatile private var link: Link? = null
    /** When the link's next connection event may carry a notification; used on the device's thread. */
    private var nextEventAt = 0L

    val connected: Boolean get() = link?.up == true
    val notifying: Boolean get() = link?.let { it.up && it.notifying } == true

    init {
        val shadow = Shadow.extract<ShadowBluetoothDevice>(remote)
        shadow.setName(name)
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadow.setGattConnectionInterceptor { gatt -> main.post { attach(gatt) } }
    }

    fun close() {
        Shadow.extract<ShadowBluetoothDevice>(remote).setGattConnectionInterceptor(null)
        drop(GATT_CONN_TERMINATE_LOCAL_HOST)
    }

    /** One advertising event: every LE scan running now gets the device's scan result. */
    fun advertise() = main.post {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner ?: return@post
        // A scan started or stopped on another thread while the shadow's list is read: skip this event.
        val callbacks: Set<ScanCallback> = try {
            Shadow.extract<ShadowBluetoothLeScanner>(scanner).scanCallbacks
        } catch (e: ConcurrentModificationException) {
            return@post
        }
        if (callbacks.isEmpty()) return@post
        val result = ScanResult(remote, ScanRecord.parseFromBytes(advertisingData()), RSSI, SystemClock.elapsedRealtimeNanos())
        callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Flags, the complete local name and the Nordic UART service UUID, as AD structures. */
    private fun advertisingData(): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val uuid = PayloadWriter().u32(SERVICE_UUID.leastSignificantBits).u32(SERVICE_UUID.leastSignificantBits ushr 32)
            .u32(SERVICE_UUID.mostSignificantBits).u32(SERVICE_UUID.mostSignificantBits ushr 32).build()
        return PayloadWriter().u8(2).u8(0x01).u8(0x06)
            .u8(nameBytes.size + 1).u8(0x09).bytes(nameBytes)
            .u8(17).u8(0x07).bytes(uuid).build()
    }

    /** Sends [bytes] as notifications of TX, at most MTU - 3 bytes each. False when nobody listens. */
    fun notify(bytes: ByteArray): Boolean {
        val current = link?.takeIf { it.up && it.notifying } ?: return false
        val size = (current.mtu - 3).coerceAtLeast(1)
        val chunks = (bytes.indices step size).map { bytes.copyOfRange(it, minOf(it + size, bytes.size)) }
        // One notification per connection event: the next waits for the link's next event.
        val now = System.currentTimeMillis()
        nextEventAt = maxOf(now, nextEventAt + CONNECTION_INTERVAL_MS)
        clock.schedule({
            main.post {
                if (link !== current || !current.up) return@post
                chunks.forEach { chunk ->
                    @Suppress("DEPRECATION")
                    current.tx.value = chunk
                    current.app.onCharacteristicChanged(current.gatt, current.tx, chunk)
                }
            }
        }, nextEventAt - now, TimeUnit.MILLISECONDS)
        return true
    }

    /** Ends the link from the device's side; [status] is what the app's stack reports. */
    fun drop(status: Int) = main.post {
        val current = link ?: return@post
        current.dropStatus = status
        Shadow.extract<ShadowBluetoothGatt>(current.gatt).notifyDisconnection(address)
    }

    /** A GATT client the app just opened: put the device's services behind it and start connecting. */
    private fun attach(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val next = Link(gatt, shadow.gattCallback)
        shadow.setGattCallback(next)
        shadow.addDiscoverableService(next.service)
        shadow.allowCharacteristicNotification(next.tx)
        shadow.notifyConnection(address)
    }

    private fun linkDown(from: Link) {
        if (link !== from) return
        link = null
        if (from.up) {
            from.up = false
            device.onLinkDown()
        }
    }

    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(
            RX_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val tx = BluetoothGattCharacteristic(TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        @Volatile var up = false
        @Volatile var notifying = false
        @Volatile var mtu = DEFAULT_MTU
        @Volatile var dropStatus: Int? = null

        init {
            tx.addDescriptor(
                BluetoothGattDescriptor(
                    CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
            service.addCharacteristic(rx)
            service.addCharacteristic(tx)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!device.accepting) {
                    // Out of range or rebooting: the attempt fails as a real stack's does, later and
                    // with GATT_ERROR (133).
                    runCatching {
                        clock.schedule({
                            main.post {
                                dropStatus = GATT_ERROR
                                Shadow.extract<ShadowBluetoothGatt>(gatt).notifyDisconnection(address)
                            }
                        }, CONNECT_FAIL_MS, TimeUnit.MILLISECONDS)
                    }
                    return
                }
                link?.takeIf { it !== this }?.let { linkDown(it) }
                link = this
                up = true
                device.onLinkUp()
                main.post { app.onConnectionStateChange(gatt, status, newState) }
            } else {
                val reported = dropStatus ?: status
                dropStatus = null
                linkDown(this)
                main.post { app.onConnectionStateChange(gatt, reported, newState) }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(gatt, status) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            val agreed = mtu.coerceIn(DEFAULT_MTU, MAX_MTU)
            this.mtu = agreed
            main.post { app.onMtuChanged(gatt, agreed, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            val value = descriptor.value
            if (descriptor.uuid == CCCD_UUID && descriptor.characteristic.uuid == TX_UUID) {
                val enable = value != null && value.isNotEmpty() && (value[0].toInt() and 1) != 0
                val was = notifying
                notifying = enable
                if (enable && !was && link === this) device.onNotifying()
            }
            main.post { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Out of reach: the write gets no completion, as on air the stack waits for one in vain.
            if (!device.answering) return
            @Suppress("DEPRECATION")
            val bytes = characteristic.value?.copyOf()
            if (bytes != null && device.refuses(bytes)) {
                main.post { app.onCharacteristicWrite(gatt, characteristic, WRITE_REFUSED) }
                return
            }
            if (characteristic.uuid == RX_UUID && bytes != null && up && link === this) device.onBytes(bytes)
            main.post { app.onCharacteristicWrite(gatt, characteristic, status) }
        }
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val TX_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val DEFAULT_MTU = 23
        /** The largest MTU the device's stack takes: 247 gives the 244-byte payloads of the protocol. */
        const val MAX_MTU = 247
        const val RSSI = -55
        /** A short connection interval, as a phone gives a device it talks to often. */
        const val CONNECTION_INTERVAL_MS = 20L
        const val GATT_ERROR = 133
        /** The ATT error a device's firmware answers a write it refuses with (the first application error). */
        const val WRITE_REFUSED = 0x80
        const val GATT_CONN_TIMEOUT = 8
        const val GATT_CONN_TERMINATE_PEER_USER = 19
        const val GATT_CONN_TERMINATE_LOCAL_HOST = 22
        const val CONNECT_FAIL_MS = 1_000L
    }
}
