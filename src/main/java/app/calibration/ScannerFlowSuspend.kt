package app.calibration

import app.ride.ui.RideDispatcher
import app.ride.ui.collectErrorCheck
import app.scan.ScanModeTransform
import com.valvivio.novuto.ble.ScanBleActivity

class ScannerFlowSuspend(
    private val sessionId: Int, // 会话ID，用于区分不同扫描
    private val activity: ScanBleActivity,
) {
    suspend fun run() {
        // 获取蓝牙扫描器
        val scanner = activity.scanner
        val scannerFlow = scanner.events()

        // Events are transformed with this sessionId so they belong to this scan.
        val variant = t4.v_2(scannerFlow, ScanModeTransform(sessionId, activity))

        // Scanner errors go to ScanErrorHandler; collection then suspends until the flow ends or
        // is cancelled.
        val errorCheck1 = collectErrorCheck(variant , ScanErrorHandler(activity, 1))

        // 收集结果
        errorCheck1.collect(RideDispatcher(activity, 8))
    }
}
