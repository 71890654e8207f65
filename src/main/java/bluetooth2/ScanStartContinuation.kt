package bluetooth2

import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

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
}
