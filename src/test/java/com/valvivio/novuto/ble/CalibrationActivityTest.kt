package com.valvivio.novuto.ble

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentDialog
import app.ride2.DialogVisibility
import app.ride3.DeviceStore
import app.ride3.BleClient
import app.ride3.ConnectionState
import app.ride3.RideDevice
import app.screens.click
import app.screens.screenTexts
import calibration.CalibrationState
import java.time.Duration
import com.valvivio.novuto.R
import com.valvivio.novuto.core.bridge.BridgeResult
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.device.InstallPosition

/** Job 19: the installation calibration from its screens, on the app's own BLE client, to the uploaded status. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CalibrationActivityTest : DeviceTestBase() {
    private fun tapPositive() {
        val dialog = await("a dialog") { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
        tap { dialog.getButton(AlertDialog.BUTTON_POSITIVE) }
        ShadowAlertDialog.reset()
    }

    /**
     * A signed-in rider's bound device, connected through the app's one client; step card, start,
     * the two notices; the device measures a steady, centred position, the countdown and the gyro
     * step run, and the device reports calibrated: the retry dialog asks to confirm.
     */
    private fun calibrateToConfirmation(phone: String): CalibratingActivity {
        val calibrating = startCalibrating(phone, InstallPosition(overlapped = 2)).second
        // The steady hold and the countdown are timed: the screen's clock moves on while the test waits.
        await("the device's result") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            calibrating.autoConfirmController.state.value.takeIf { it == CalibrationState.READY_FOR_CONFIRMATION }
        }
        assertEquals(2, device.installationFlag)
        return calibrating
    }

    private fun startCalibrating(phone: String, position: InstallPosition): Pair<CalibrationActivity, CalibratingActivity> {
        val user = signIn(phone)
        backend.rides.registerDevice(device.name, device.address, "SQB101").boundUserId = user.id
        runBlocking { (component.bleClientProvider.get() as BleClient).connectDevice(RideDevice(device.address, device.name)) }

        val steps = open(CalibrationActivity::class.java)
        tap { steps.findViewById(R.id.install_step) }
        tap { steps.findViewById(R.id.start_calibration_button) }
        // The notice shows its advice alone: the error reasons' rows are left out.
        assertEquals(View.GONE, await("the notice") { ShadowAlertDialog.getLatestAlertDialog() }.findViewById<View>(R.id.no_tire_row).visibility)
        tapPositive()
        tapPositive()
        val started = await("the calibrating screen") { shadowOf(steps).nextStartedActivityForResult }
        assertEquals(CalibratingActivity::class.java.name, started.intent.component?.className)

        // The rider places the device once the screen knows the calibration runs on it (flag 1):
        // the screen's clock may run the hold and countdown faster than the device reports.
        val calibrating = open(CalibratingActivity::class.java, started.intent)
        await("the running calibration") { calibrating.autoConfirmController.lastInstallationFlag?.takeIf { it == 1 } }
        device.position = position
        return steps to calibrating
    }

    private fun confirm(calibrating: CalibratingActivity) =
        tap { await("the confirm button") { calibrating.retryDialog?.findViewById<View>(R.id.buttonRight)?.takeIf { it.isEnabled } } }

    /** Polls [block] on the main thread: await's waitForIdleSync never returns while the reconnect sheet's pulse runs. */
    private fun <T : Any> whileTheSheetPulses(block: () -> T?): T {
        var found: T? = null
        runBlocking { withTimeout(60_000) { while (found == null) { delay(100); instrumentation.runOnMainSync { found = block() } } } }
        return found!!
    }

    private val recovery get() = component.calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore

    @Test
    fun stepCardToCalibratedDeviceUploadsTheStatus() {
        calibrateToConfirmation("13800000001")
        // Until confirmed, the home screen could offer to resume this calibration.
        assertEquals(CalibrationRecoveryType.INSTALLATION, recovery.current()?.type)
        // The phone is turned at the confirm dialog: the screen shown keeps its step and its dialog.
        instrumentation.runOnMainSync {
            opened.last().configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        }
        val calibrating = opened.last().get() as CalibratingActivity
        confirm(calibrating)
        await("the uploaded status") { backend.rides.device(device.name)?.mountFlag?.takeIf { it == 2 } }
        await("the recovery record cleared") { recovery.current()?.let { null } ?: Unit }
        // Calibrated: the success dialog offers the guide video pack; the rider declines it.
        val success = await("the success dialog") { calibrating.successDialog }
        tap { success.findViewById(R.id.dialog_confirm_button) }
        await("RESULT_OK") { calibrating.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_OK, shadowOf(calibrating).resultCode)
    }

    /** The link drops at the confirm dialog, which stays; once the link is back, 确认 still uploads the status. */
    @Test
    fun theConfirmDialogKeptOverADroppedLinkConfirmsOnceTheLinkIsBack() {
        val calibrating = calibrateToConfirmation("13800000009")
        val client = component.bleClientProvider.get() as BleClient
        device.dropLink()
        // The screen has seen the drop: it cleared the sensor's stable flag, which the dialog keeps.
        await("the drop seen") { calibrating.autoConfirmController.takeIf { !it.stable } }
        await("the link back") { client.connectionState.value.takeIf { it == ConnectionState.CONNECTED } }
        confirm(calibrating)
        await("the uploaded status") { backend.rides.device(device.name)?.mountFlag?.takeIf { it == 2 } }
    }

    @Test
    fun refusedUploadIsRetriedFromTheRetryDialog() {
        val calibrating = calibrateToConfirmation("13800000002")
        // The server refuses the status (the device is bound elsewhere for now): asked to retry.
        val owner = backend.rides.device(device.name)!!.boundUserId
        backend.rides.device(device.name)!!.boundUserId = -1
        confirm(calibrating)
        await("the retry toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == calibrating.getString(R.string.calibration_voice_prompt_unavailable) } }
        assertEquals(CalibrationState.READY_FOR_CONFIRMATION, calibrating.autoConfirmController.state.value)
        assertNull(backend.rides.device(device.name)!!.mountFlag)
        assertEquals(CalibrationRecoveryType.INSTALLATION, recovery.current()?.type)

        backend.rides.device(device.name)!!.boundUserId = owner
        confirm(calibrating)
        await("the uploaded status") { backend.rides.device(device.name)?.mountFlag?.takeIf { it == 2 } }
        // This rider takes the guide video pack ("立即下载"): its download starts and the screen returns RESULT_OK.
        val success = await("the success dialog") { calibrating.successDialog }
        tap { success.findViewById(R.id.dialog_cancel_button) }
        await("RESULT_OK") { calibrating.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_OK, shadowOf(calibrating).resultCode)
        await("the pack requested") { backend.requests.firstOrNull { it.startsWith("GET ") && "ride_posture_videos/" in it } }
    }

    @Test
    fun recalibrateFromTheConfirmDialogStartsTheDeviceAgain() {
        val calibrating = calibrateToConfirmation("13800000007")
        tap { await("the recalibrate button") { calibrating.retryDialog?.findViewById<View>(R.id.buttonLeft)?.takeIf { calibrating.retryDialog!!.findViewById<View>(R.id.buttonRight).isEnabled } } }
        await("the device calibrating again") { device.installationFlag.takeIf { it == 1 } }
        assertNull(calibrating.retryDialog)
        assertNull(backend.rides.device(device.name)!!.mountFlag)
        // The device, still in place, is calibrated again: the screen asks for confirmation once more.
        await("the device's result again") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            calibrating.retryDialog?.findViewById<View>(R.id.buttonRight)?.takeIf { it.isEnabled }
        }
        assertEquals(CalibrationState.READY_FOR_CONFIRMATION, calibrating.autoConfirmController.state.value)
    }

    @Test
    fun deviceStoppingTheCalibrationReturnsToTheStepsWhoseErrorDialogRetries() {
        val (steps, calibrating) = startCalibrating("13800000003", InstallPosition(overlapped = 0))
        await("the running calibration") { (component.bleClientProvider.get() as BleClient).installationFlag.value?.takeIf { it == 1 } }
        // The device drops its calibration (flag 1 -> 0): timed out, the screen closes without a result.
        device.requestRecalibration(0)
        await("the closed screen") { calibrating.takeIf { it.isFinishing } }
        assertEquals(CalibrationState.TIMED_OUT, calibrating.autoConfirmController.state.value)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calibrating).resultCode)
        instrumentation.runOnMainSync { shadowOf(steps).receiveResult(calibrating.intent, Activity.RESULT_CANCELED, null) }
        // The steps screen explains the errors and offers a retry, which starts the calibrating screen again.
        val reason = await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() }.findViewById<View>(R.id.no_tire_row)
        assertTrue(reason.isShown)
        assertEquals(steps.getString(R.string.calibration_error_not_detected_title), reason.findViewById<TextView>(R.id.message_text).text.toString())
        tapPositive()
        val again = await("the calibrating screen again") { shadowOf(steps).nextStartedActivityForResult }
        assertEquals(CalibratingActivity::class.java.name, again.intent.component?.className)
    }

    /** The device reports its position in an 8x8 field: its bottom row is the grid's bottom row. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theReportedPositionFillsItsCellOfTheGrid() {
        val calibrating = startCalibrating("13800000007", InstallPosition(overlapped = 0, row = 7, column = 0)).second
        val grid = calibrating.calibrationGridView
        val current = calibrating.getColor(R.color.calibration_grid_current)
        // The centre of the bottom-left cell (row 7, column 0) is filled with the current cell's colour.
        await("the reported cell") {
            val bitmap = Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888)
            instrumentation.runOnMainSync { grid.draw(Canvas(bitmap)) }
            bitmap.getPixel(grid.width / 16, grid.height * 15 / 16).takeIf { it == current }
        }
    }

    /** Back during the calibration asks whether to leave it; 退出校准 ends it and closes the screen. */
    @Test
    fun backDuringTheCalibrationAsksBeforeLeavingIt() {
        val calibrating = startCalibrating("13800000008", InstallPosition(overlapped = 0)).second
        instrumentation.runOnMainSync { calibrating.onBackPressedDispatcher.onBackPressed() }
        val prompt = await("the exit prompt") { calibrating.promptDialog?.takeIf { it.isShowing } }
        assertEquals(calibrating.getString(R.string.calibration_dialog_message), prompt.findViewById<TextView>(R.id.dialog_message).text.toString())
        assertFalse(calibrating.isFinishing)
        tap { prompt.findViewById(R.id.dialog_confirm_button) }
        await("the closed screen") { calibrating.takeIf { it.isFinishing } }
    }

    /** Back while the device is out of reach: 退出校准 can't stop it there, yet the screen closes and keeps the recovery record. */
    @Test
    fun leavingWhileTheDeviceIsOutOfReachClosesTheScreenAndKeepsTheRecovery() {
        val calibrating = startCalibrating("13800000024", InstallPosition(overlapped = 0)).second
        await("the recovery record") { recovery.current()?.type?.takeIf { it == CalibrationRecoveryType.INSTALLATION } }
        // Out of reach with the link still up: the device takes no write.
        device.answering = false
        instrumentation.runOnMainSync { calibrating.onBackPressedDispatcher.onBackPressed() }
        val prompt = await("the exit prompt") { calibrating.promptDialog?.takeIf { it.isShowing } }
        tap { prompt.findViewById(R.id.dialog_confirm_button) }
        await("the closed screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            calibrating.takeIf { it.isFinishing }
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calibrating).resultCode)
        // The stop never reached the device, which still calibrates: the home screen can still offer it.
        assertTrue(device.received(0xB8).isEmpty())
        assertEquals(1, device.installationFlag)
        assertEquals(CalibrationRecoveryType.INSTALLATION, recovery.current()?.type)
    }

    /** The device goes out of reach once the position holds: the gyro step's command is never taken, and the screen says so. */
    @Test
    fun aGyroCommandTheDeviceNeverTakesIsToldAsNotSent() {
        val calibrating = startCalibrating("13800000023", InstallPosition(overlapped = 2)).second
        await("the steady position") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            calibrating.autoConfirmController.state.value.takeIf { it == CalibrationState.SUCCESS_FEEDBACK }
        }
        device.answering = false
        val notSent = calibrating.getString(R.string.ls_calib_fail_e4)
        await("the not-sent toast") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowToast.getTextOfLatestToast()?.takeIf { it == notSent }
        }
        assertEquals(CalibrationState.SEND_FAILED, calibrating.autoConfirmController.state.value)
        assertTrue(device.received(0xB3).isEmpty())
        assertFalse(calibrating.isFinishing)
    }

    /** Something blocks the sensor at the right position: the screen says the calibration is paused and the device gets no gyro step; once it is removed the calibration goes on to its result. */
    @Test
    fun anObstructionPausesTheCalibrationUntilItIsRemoved() {
        val calibrating = startCalibrating("13800000027", InstallPosition(overlapped = 2, obstacleFlag = 1)).second
        val paused = calibrating.getString(R.string.ls_calib_fail_e1)
        await("the obstruction shown") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            calibrating.tvAutoConfirmStatus.takeIf { it.isShown && it.text.toString() == paused }
        }
        assertEquals(View.VISIBLE, calibrating.viewObstructedTarget.visibility)
        // The screen's clock runs past the hold and the countdown (6 s): still paused, no gyro command.
        instrumentation.runOnMainSync { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)) }
        assertEquals(CalibrationState.OBSTRUCTED, calibrating.autoConfirmController.state.value)
        assertTrue(device.received(0xB3).isEmpty())
        device.position = InstallPosition(overlapped = 2)
        await("the device's result") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            calibrating.autoConfirmController.state.value.takeIf { it == CalibrationState.READY_FOR_CONFIRMATION }
        }
        assertEquals(View.GONE, calibrating.viewObstructedTarget.visibility)
    }

    /** The link drops while calibrating: the screen says the device is disconnected, and its 知道了 closes the screen without a result. */
    @Test
    fun aDroppedLinkWhileCalibratingIsToldAndItsDialogClosesTheScreen() {
        val calibrating = startCalibrating("13800000028", InstallPosition(overlapped = 0)).second
        device.inRange = false
        device.dropLink()
        val dialog = await("the disconnected dialog") { calibrating.errorDialog?.takeIf { it.isShowing } }
        assertEquals(calibrating.getString(R.string.dialog_error_title), shadowOf(dialog).title.toString())
        assertEquals(calibrating.getString(R.string.dialog_error_message), shadowOf(dialog).message.toString())
        tap { dialog.getButton(AlertDialog.BUTTON_POSITIVE) }
        await("the closed screen") { calibrating.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calibrating).resultCode)
    }

    /** The device takes the gyro step's command but never reports its result: after 20 s the step times out, the device is told to stop and the screen closes without a result. */
    @Test
    fun aGyroStepTheDeviceNeverFinishesTimesOutAndStopsTheDevice() {
        device.finishesInstallation = false
        val calibrating = startCalibrating("13800000025", InstallPosition(overlapped = 2)).second
        await("the gyro command taken") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            calibrating.autoConfirmController.takeIf { it.state.value == CalibrationState.GYRO_CALIBRATING && it.awaitingResult }
        }
        assertEquals(1, device.awaitFrames(0xB3)?.size)
        // The screen's clock runs on; the device still reports 1.
        await("the timed-out step") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            calibrating.takeIf { it.isFinishing }
        }
        assertEquals(CalibrationState.TIMED_OUT, calibrating.autoConfirmController.state.value)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calibrating).resultCode)
        await("the device stopped") { device.installationFlag.takeIf { it == 0 } }
        assertEquals(0, device.received(0xB8).single().payload[0].toInt())
        await("the recovery record cleared") { recovery.current()?.let { null } ?: Unit }
    }

    @Test
    fun errorHelpExplainsEachErrorCode() {
        signIn("13800000004")
        val steps = open(CalibrationActivity::class.java)
        tap { steps.findViewById(R.id.error_help_button) }
        val popup = await("the error popup") { steps.errorDialog?.takeIf { it.isShowing } }
        val row = popup.findViewById<View>(R.id.lay_03)
        assertEquals("03", row.findViewById<TextView>(R.id.message_text).text.toString())
        assertEquals(steps.getString(R.string.lbt_cl_error_03), row.findViewById<TextView>(R.id.message_hint).text.toString())
        tap { popup.findViewById(R.id.btnIKnown) }
        assertFalse(popup.isShowing)
    }

    /** The link drops while calibrating: the reconnect sheet (RouteLambda kind 2) opens over the screen, and once its attempts run out its device button hands the device page to the main screen. */
    @Test
    fun aDroppedLinkWhileCalibratingOpensTheReconnectSheet() {
        val calibrating = startCalibrating("13800000006", InstallPosition(overlapped = 2)).second
        assertEquals(DialogVisibility.Hidden, calibrating.bleReconnectOverlay.stateFlow.value.phase)
        device.inRange = false
        device.dropLink()
        await("the reconnect sheet") { ShadowDialog.getShownDialogs().firstOrNull { it.javaClass.name.endsWith("DialogWrapper") } }
        // The device stays away: the sheet's device button opens the device page in the main
        // screen, whose onNewIntent reads the route from the intent.
        val action = calibrating.getString(R.string.ble_dialog_disconnect_action)
        whileTheSheetPulses { action.takeIf { it in screenTexts(calibrating) } }
        instrumentation.runOnMainSync { click(calibrating, action) }
        val main = await("the main screen") { shadowOf(calibrating).nextStartedActivity }
        assertEquals("/device/" + Uri.encode(device.name), main.getStringExtra("h5_hash_route"))
    }

    /** The link drops while calibrating: while the app reconnects, the sheet counts its attempts out of three. */
    @Test
    fun theReconnectSheetCountsItsAttempts() {
        val calibrating = startCalibrating("13800000029", InstallPosition(overlapped = 2)).second
        device.inRange = false
        device.dropLink()
        whileTheSheetPulses { screenTexts(calibrating).takeIf { texts -> (1..3).any { calibrating.getString(R.string.ble_dialog_reconnect_attempt, it, 3) in texts } } }
    }

    /** The link drops while calibrating and the rider presses Back on the reconnect sheet: the calibration is given up, its recovery record dropped and the screen closed. */
    @Test
    fun backOnTheReconnectSheetGivesUpTheCalibration() {
        val calibrating = startCalibrating("13800000026", InstallPosition(overlapped = 0)).second
        await("the recovery record") { recovery.current()?.type?.takeIf { it == CalibrationRecoveryType.INSTALLATION } }
        device.inRange = false
        device.dropLink()
        val sheet = await("the reconnect sheet") { ShadowDialog.getShownDialogs().firstOrNull { it.javaClass.name.endsWith("DialogWrapper") } }
        instrumentation.runOnMainSync { (sheet as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        await("the closed screen") { calibrating.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calibrating).resultCode)
        // Given up: the home screen offers no calibration to resume.
        assertNull(recovery.current())
    }

    /** Bright light: the light dialog shows the reading; once the light is fine again the calibration goes on to its result. */
    @Test
    fun brightLightShowsTheLightDialogAndTheCalibrationGoesOnOnceItIsDimmer() {
        val calibrating = startCalibrating("13800000021", InstallPosition(overlapped = 2, ambientLightLux = 5000)).second
        val dialog = await("the light dialog") { calibrating.ambientLightDialog?.takeIf { it.isShowing } }
        assertEquals("5000", dialog.findViewById<TextView>(R.id.tv_ambient_light_value).text.toString())
        assertEquals(calibrating.getString(R.string.calibration_hint_bright_light), calibrating.tvHint.text.toString())
        device.position = InstallPosition(overlapped = 2)
        await("the light dialog closed") { calibrating.ambientLightDialog?.let { null } ?: Unit }
        await("the device's result") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            calibrating.autoConfirmController.state.value.takeIf { it == CalibrationState.READY_FOR_CONFIRMATION }
        }
    }

    /** The light dialog's exit ends the calibration on the device and closes the screen without a result. */
    @Test
    fun theLightDialogsExitEndsTheCalibration() {
        val calibrating = startCalibrating("13800000022", InstallPosition(overlapped = 2, ambientLightLux = 5000)).second
        val dialog = await("the light dialog") { calibrating.ambientLightDialog?.takeIf { it.isShowing } }
        tap { dialog.findViewById(R.id.tv_ambient_light_exit) }
        await("the closed screen") { calibrating.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calibrating).resultCode)
        await("the recovery record cleared") { recovery.current()?.let { null } ?: Unit }
        await("the device stopped") { device.installationFlag.takeIf { it == 0 } }
        assertNull(calibrating.ambientLightDialog)
    }

    @Test
    fun startWithoutTheDeviceOffersToBindAgain() {
        signIn("13800000005")
        (component.deviceStoreProvider.get() as DeviceStore).saveDevice(RideDevice(device.address, device.name))
        val steps = open(CalibrationActivity::class.java)
        tap { steps.findViewById(R.id.install_step) }
        tap { steps.findViewById(R.id.start_calibration_button) }
        tapPositive()
        tapPositive()
        // Not connected: instead of the calibrating screen, the rider is offered to bind again.
        val prompt = await("the not-bound prompt") { steps.calibrationDialog?.takeIf { it.isShowing } }
        assertEquals(steps.getString(R.string.lbt_cl_not_bind_title), prompt.findViewById<TextView>(R.id.dialog_title).text.toString())
        tap { prompt.findViewById(R.id.dialog_confirm_button) }
        val scan = await("the scan screen") { shadowOf(app).nextStartedActivity }
        assertEquals(ScanBleActivity::class.java.name, scan.component?.className)
        assertNull((component.deviceStoreProvider.get() as DeviceStore).loadDevice())
        // The cleared choice looks unselected too, as its disabled start button says.
        assertEquals(R.drawable.calibration_step_unselected, shadowOf(steps.findViewById<View>(R.id.install_step).background).createdFromResId)
    }

    /** Job 34: the device page's openCalibration opens the steps and answers once the rider leaves them. */
    @Test
    fun thePagesOpenCalibrationAnswersWhenTheStepsClose() {
        val answer = CoroutineScope(Dispatchers.IO).async { app.bridge.handlers.getValue("ble").handle("openCalibration", "{}") as BridgeResult }
        val started = await("the steps") { shadowOf(app).nextStartedActivity }
        assertEquals(CalibrationActivity::class.java.name, started.component?.className)
        instrumentation.runOnMainSync {
            val steps = Robolectric.buildActivity(CalibrationActivity::class.java, started).setup()
            assertFalse(answer.isCompleted)
            steps.get().finish()
            steps.pause().stop().destroy()
        }
        assertEquals(0 to "opened", runBlocking { withTimeout(10_000) { answer.await() } }.let { it.code to it.message })
    }
}
