/*
 * Suspends while collecting the client's connection-state flow, passing each state to a
 * CalibrationStateCollector bound to this activity.
 */
package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

suspend fun CalibratingActivity.CalibrationStateCollector2() {
    client.connectionStateFlow.collect(CalibrationStateCollector(this, 3))
}
