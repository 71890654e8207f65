package app.calibration

import com.valvivio.novuto.ble.ScanBleActivity

class LifecycleCollectorStarter(
    private val activity: ScanBleActivity,
) {
    suspend fun run() {
        // The block runs BleStateCollector for this activity and suspends while it collects.
        androidx.lifecycle.a0_2.n(activity) { BleStateCollector(activity).run() }
    }
}
