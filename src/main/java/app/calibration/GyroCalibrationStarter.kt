/*
 * Sends the calibration command, marks the controller as awaiting a result, and passes the last
 * installation flag to onResult. If the state is still GYRO_CALIBRATING afterwards, any existing
 * timeout watch is replaced by a GyroCalibrationWatcher. A failure while sending or handling the
 * result clears the awaiting flag, stops the watch and sets SEND_FAILED, while cancellation is
 * rethrown. calibrationJob is cleared on both the success and failure paths.
 */
package app.calibration

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class GyroCalibrationStarter(private val controller: CalibrationController) {
    suspend fun run(): Unit {
        try {
            controller.sendCalibration()
            controller.awaitingResult = true
            controller.onResult(controller.lastInstallationFlag)
            if (controller.state.value == CalibrationState.GYRO_CALIBRATING) {
                controller.stopTimeoutWatch()
                controller.timeoutJob = controller.scope.launch {
                    GyroCalibrationWatcher(controller).run()
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            controller.awaitingResult = false
            controller.stopTimeoutWatch()
            controller.calibrationJob = null
            controller.state.value = CalibrationState.SEND_FAILED
            return
        }

        controller.calibrationJob = null
    }
}
