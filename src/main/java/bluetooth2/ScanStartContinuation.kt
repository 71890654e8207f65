package bluetooth2

import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.util.Log
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

internal class ScanStartContinuation(
    private val scanner: BluetoothConnection,
) {
    suspend fun run(scope: ProducerScope<ScanResult>) {
        val leScanner = scanner.adapter.bluetoothLeScanner
        // The LE scanner is null while Bluetooth is off; the flow then fails at once.
        if (leScanner == null) {
            scope.close(IllegalStateException("Bluetooth LE is unavailable"))
            return
        }

        val callback = RideScanCallback(scanner, scope)
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        leScanner.startScan(emptyList(), scanSettings, callback)
        // Suspends until the collector cancels; stopScan needs the same callback instance that
        // started the scan.
        scope.awaitClose { leScanner.stopScan(callback) }
    }

    /**
     * The scan as BluetoothConnection shares it: shareIn hands a failed scan to its scope, where
     * it would end the process and the sharing for good, so the failure ends this scan alone and
     * the next collector starts another.
     */
    fun shareable(scan: Flow<ScanResult>): Flow<ScanResult> =
        scan.catch { Log.e("RideBleScanner", "BLE scan ended: ${it.message}") }
}
