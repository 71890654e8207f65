/*
 * Collects the client's connectionState flow into a StateFlowCollector, handing it a fresh, empty
 * Ref for the previous state on each run() call.
 */
package app.calibration

import app.route.StateFlowCollector
import com.valvivio.novuto.ble.ScanBleActivity

/**
 * 收集蓝牙客户端的连接状态变化。
 */
class BleStateCollector(
    private val activity: ScanBleActivity,
) {
    suspend fun run() {
        val previousStateRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        activity.client.connectionState.collect(StateFlowCollector(8, activity, previousStateRef))
    }
}
