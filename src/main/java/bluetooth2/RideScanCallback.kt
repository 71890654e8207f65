/*
 * Bridges Android scan callbacks into a producer channel. Every scan result is sent on, and a scan
 * failure closes the channel with an IllegalStateException that carries the error code.
 */
package bluetooth2

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import kotlinx.coroutines.channels.ProducerScope

internal class RideScanCallback(
    private val scanner: BluetoothConnection,
    private val listener: ProducerScope<ScanResult>,
) : ScanCallback() {
    override fun onScanFailed(errorCode: Int) {
        Log.e("RideBleScanner", "BLE scan failed errorCode=$errorCode")
        listener.close(IllegalStateException("BLE scan failed: $errorCode"))
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // The name falls back from the device to the scan record, then to a placeholder. The
        // prefix match only decides whether the advertisement is logged.
        val advertisedName = result.device.name ?: result.scanRecord?.deviceName ?: "<unnamed>"
        if (PrefixMatcher.matchesPrefix(advertisedName)) {
            Log.d(
                "RideBleScanner",
                "BLE advertisement name=$advertisedName address=${result.device.address} rssi=${result.rssi}",
            )
        }
        // Sent whether or not the name matched; trySend never suspends, and its result is ignored.
        listener.trySend(result)
    }
}
