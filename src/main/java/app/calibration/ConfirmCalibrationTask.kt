/*
 * Waits for confirmation through ConfirmWaitTask, limited to feedbackDurationMs, and moves to
 * CONFIRMED on success. A timeout or any other failure puts the state back to
 * READY_FOR_CONFIRMATION and calls onFailed. Other cancellation is rethrown, and feedbackJob is
 * cleared in every case.
 */
package app.calibration

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class ConfirmCalibrationTask(private val controller: CalibrationController) {
    suspend fun run(): Unit {
        try {
            withTimeout(controller.feedbackDurationMs) {
                ConfirmWaitTask(controller).run()
            };
            controller.state.value = CalibrationState.CONFIRMED
        } catch (timeout: TimeoutCancellationException) {
            this.readyAndFail()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            this.readyAndFail()
        } finally {
            controller.feedbackJob = null
        }
    }

    private fun readyAndFail() {
        controller.state.value = CalibrationState.READY_FOR_CONFIRMATION
        controller.onFailed()
    }
}
