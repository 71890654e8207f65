package app.calibration

import android.widget.Toast
import app.ride.ui.RideDispatcher
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ScanBleActivity
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter

class ScannerFlowSuspend(
    private val sessionId: Int, // 会话ID，用于区分不同扫描
    private val activity: ScanBleActivity,
) {
    suspend fun run() {
        // 获取蓝牙扫描器
        val scanner = activity.scanner
        val scannerFlow = scanner.events()

        // Events are transformed with this sessionId so they belong to this scan.
        val variant = scannerFlow.filter { sessionId == activity.scanSession }

        // Scanner errors are shown as a toast; collection then suspends until the flow ends or
        // is cancelled.
        val errorCheck1 = variant.catch { error -> Toast.makeText(activity, error.message ?: activity.getString(R.string.scan_error_fallback), Toast.LENGTH_SHORT).show() }

        // 收集结果
        errorCheck1.collect(RideDispatcher(activity, 8))
    }
}
