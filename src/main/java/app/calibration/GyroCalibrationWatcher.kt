/*
 * Waits confirmTimeoutMs, then calls onTimeout only if the state is still GYRO_CALIBRATING and a
 * result is still awaited.
 */
package app.calibration

import kotlinx.coroutines.delay

class GyroCalibrationWatcher(private val controller: CalibrationController) {
    suspend fun run(): Unit {
        delay(controller.confirmTimeoutMs)
        if (controller.state.value == CalibrationState.GYRO_CALIBRATING && controller.awaitingResult) {
            controller.onTimeout()
        }
    }
}
