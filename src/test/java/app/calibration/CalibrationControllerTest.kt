package app.calibration

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import calibration.AutoConfirmController
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 19's rules under the screens (CalibrationActivityTest runs the job): device timeouts and sensor gates. */
@RunWith(RobolectricTestRunner::class)
class CalibrationControllerTest {
    private val sent = mutableListOf<Unit>()
    private var timedOut = 0
    /** A flag the device's heartbeat brings while the gyro command is still being sent. */
    private var flagDuringSend: Int? = null
    private lateinit var controller: CalibrationController

    @Before
    fun setUp() {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val send: suspend () -> Unit = { sent += Unit; flagDuringSend?.let(controller::onInstallationFlag) }
        controller = AutoConfirmController(screen.lifecycleScope, { null }, { timedOut++ }, { }, send)
    }

    /** A steady sensor frame, then the one-second hold and the five-second countdown. */
    private fun holdSteady() {
        val before = sent.size
        controller.onSensorUpdate(true, false, true, 0, 0)
        assertEquals(CalibrationState.SUCCESS_FEEDBACK, controller.state.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        if (flagDuringSend == null) assertEquals(CalibrationState.GYRO_CALIBRATING, controller.state.value)
        assertEquals(before + 1, sent.size)
    }

    /** A heartbeat flag as the calibrating screen passes it on (AutoConfirmObserver's collector). */
    private fun heartbeat(flag: Int?) = runBlocking { EventCollector<Int?>(controller, 0).emit(flag) }

    @Test
    fun deviceDropToZeroTimesOutOnce() {
        holdSteady()
        controller.onInstallationFlag(1)
        controller.onInstallationFlag(0)
        assertEquals(CalibrationState.TIMED_OUT, controller.state.value)
        controller.onInstallationFlag(0)
        assertEquals(1, timedOut)
    }

    /** The device confirms before the send returns: that result is taken once the send is done. */
    @Test
    fun aResultThatCameDuringTheSendIsTaken() {
        controller.onInstallationFlag(1)
        flagDuringSend = 2
        holdSteady()
        assertEquals(CalibrationState.READY_FOR_CONFIRMATION, controller.state.value)
    }

    @Test
    fun sensorGatesHoldTheCountdown() {
        // Bright light outranks an obstruction; an obstruction alone shows as such.
        controller.onSensorUpdate(true, true, false, 0, 0)
        assertEquals(CalibrationState.BRIGHT_LIGHT, controller.state.value)
        controller.onSensorUpdate(true, true, true, 0, 0)
        assertEquals(CalibrationState.OBSTRUCTED, controller.state.value)
        // A third still frame in a row is unstable and drops the feedback back to calibrating.
        controller.onSensorUpdate(true, false, true, 0, 0)
        controller.onSensorUpdate(false, false, true, 0, 0)
        controller.onSensorUpdate(false, false, true, 0, 0)
        assertEquals(CalibrationState.SUCCESS_FEEDBACK, controller.state.value)
        controller.onSensorUpdate(false, false, true, 0, 0)
        assertEquals(CalibrationState.CALIBRATING, controller.state.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(0, sent.size)
    }

    /** A second steady frame while the hold runs does not start another countdown: the gyro command goes once, on time. */
    @Test
    fun aSecondSteadyFrameDoesNotRestartTheRunningCountdown() {
        controller.onSensorUpdate(true, false, true, 0, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        controller.onSensorUpdate(true, false, true, 0, 0)
        // The first hold (1 s) and countdown (5 s) end at 6 s, not 6.6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_500))
        assertEquals(CalibrationState.GYRO_CALIBRATING, controller.state.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, sent.size)
    }

    /** A code the device should not send (7) is no result: the gyro step still waits, and a later 2 is taken. */
    @Test
    fun anOutOfRangeDeviceAnswerLeavesTheGyroStepWaiting() {
        holdSteady()
        heartbeat(7)
        assertEquals(CalibrationState.GYRO_CALIBRATING, controller.state.value)
        assertTrue(controller.awaitingResult)
        assertEquals(0, timedOut)
        heartbeat(2)
        assertEquals(CalibrationState.READY_FOR_CONFIRMATION, controller.state.value)
    }

    /** The device reported a failed calibration (0) before the gyro command went: once sent, that answer times the step out. */
    @Test
    fun aFailedAnswerPendingWhenTheGyroCommandReturnsTimesTheStepOut() {
        heartbeat(0)
        assertEquals(CalibrationState.CALIBRATING, controller.state.value)
        controller.onSensorUpdate(true, false, true, 0, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(1, sent.size)
        assertEquals(CalibrationState.TIMED_OUT, controller.state.value)
        assertEquals(1, timedOut)
    }

    /** At the confirmation, sensor frames (bright light, an obstruction, a still sensor) and the device's flag falling back to 0 change nothing: nothing times out. */
    @Test
    fun theConfirmationStepIsLeftAloneBySensorFramesAndADropToZero() {
        heartbeat(1)
        flagDuringSend = 2
        holdSteady()
        assertEquals(CalibrationState.READY_FOR_CONFIRMATION, controller.state.value)
        controller.onSensorUpdate(false, true, false, 0, 0)
        controller.onSensorUpdate(false, false, true, 3, 4)
        heartbeat(0)
        assertEquals(CalibrationState.READY_FOR_CONFIRMATION, controller.state.value)
        assertEquals(0, timedOut)
    }
}
