/*
 * Runs the stability countdown that comes before gyro calibration. It first waits
 * controller.tickMs in 100 ms polls, then publishes 5 down to 1 in _count, and finally launches
 * GyroCalibrationStarter on the controller scope. A failed stability check at any point calls
 * controller.reset and ends the run.
 */
package app.calibration

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CalibrationCountdown(private val controller: CalibrationController) {
    suspend fun run(): Unit {
        var elapsed = 0L;

        // Polling in 100 ms steps rounds tickMs up to the next step, so a tickMs of 250 goes 0,
        // 100, 200, 300 and waits 300 ms.
        while (elapsed < controller.tickMs) {
            delay(100L);
            elapsed += 100L;
            if (!controller.isStable()) {
                this.reset();
                return
            }
        }

        if (!controller.isStable()) {
            this.reset();
        } else {
            controller.state.value = CalibrationState.COUNTING_DOWN
            var countDown = 5

            while (countDown > 0) {
                if (!controller.isStable()) {
                    this.reset();
                    return
                }

                controller._count.value = countDown
                // Each of the five steps lasts a fifth of sampleDelayMs: 5000 gives 1000 ms per
                // step, and integer division drops any remainder.
                delay(controller.sampleDelayMs / 5L)
                --countDown
            }

            if (!controller.isStable()) {
                this.reset();
            } else {
                controller._count.value = 0
                controller.awaitingResult = false
                controller.suppressed = true
                controller.stopTimeoutWatch()
                controller.state.value = CalibrationState.GYRO_CALIBRATING
                // The job is kept on the controller so it can be cancelled; GyroCalibrationStarter
                // clears it once it finishes.
                controller.calibrationJob = controller.scope.launch {
                    GyroCalibrationStarter(controller).run()
                }
            }
        }
    }

    private fun reset() {
        controller.reset()
    }
}
