/*
 * Suspends while collecting the reconnect overlay's event flow, passing each event to a
 * CalibrationStateCollector bound to this activity.
 */
package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

suspend fun CalibratingActivity.CalibrationFlowCollector() {
    bleReconnectOverlay.eventFlow.collect(CalibrationStateCollector(this, 2))
}
