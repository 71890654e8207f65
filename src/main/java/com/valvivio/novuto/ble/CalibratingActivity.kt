/*
 * Runs the on-screen installation calibration for a connected device: onCreate binds the XML
 * views, hosts a zero-sized Compose view, builds an AutoConfirmController and launches several
 * collectors in lifecycleScope that drive the rest of the class. State reaches the screen through
 * methods such as applyState, updateLuminance, updateDetection, playStateVoice and showGyroCard,
 * which change views and play voice prompts through one MediaPlayer kept in mediaPlayer. Mutable
 * flags such as lastVoiceState, failVoicePlayed, gyroMiniShown and countdownStep are shared
 * between these methods and decide which prompts and overlays appear. Each dialog field holds one
 * dialog and is dismissed and cleared in onDestroy. The screen closes either through
 * runCalibration(finish) or through setResult(RESULT_OK) followed by finish.
 */
package com.valvivio.novuto.ble

import android.app.AlertDialog
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.valvivio.novuto.R.color
import com.valvivio.novuto.R.drawable
import com.valvivio.novuto.R.id
import com.valvivio.novuto.R.layout
import com.valvivio.novuto.R.raw
import com.valvivio.novuto.R.string
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.calibration.ActivityBackCallback
import calibration.AutoConfirmController
import app.calibration.AutoConfirmObserver
import calibration.AutoConfirmReadyCheck
import app.calibration.CalibratingAction
import app.calibration.CalibratingClickListener
import app.calibration.CalibratingLifecycleCollector
import app.calibration.CalibratingRunnable
import app.calibration.CalibratingStateCollector
import app.calibration.CalibrationEndCoroutine
import app.calibration.installCalibration
import app.calibration.CalibrationLifecycleCollector
import app.calibration.CalibrationStatusUploader
import calibration.CalibrationState
import app.calibration.CalibrationStateLauncher
import calibration.DetectionState
import app.calibration.GyroViewHideCoroutine
import app.ui.util.ComposeViewUtils.showAgreementDialog
import app.ride3.BleClient
import app.ride3.DeviceStore
import app.download.DownloadManager
import app.ble.calibration.PermissionRequester
import app.ride2.BleReconnectController
import app.ride2.CalibratingContent
import app.ride2.CalibrationContentLambda
import app.ride2.DialogVisibility
import app.ride2.CalibrationController
import app.ride2.DismissDirection
import app.ride3.BleHeartbeatManager
import app.ride3.sendFrame179
import app.calibration.ActionButtonState
import app.calibration.ActionHandler
import app.calibration.GyroCalibrationWatcher
import app.download.PostureVideoPack
import app.ride2.RideMotionTracker
import ride.VoiceChannel
import ride.voiceAudioAttributes
import screen.applyWindowFlags
import screen.enterImmersiveMode
import app.injection.ActionClickListener
import app.calibration.PlaybackCompletionListener
import app.calibration.PlaybackErrorListener
import kotlin.jvm.internal.Ref
import app.ride.ui.ActionDispatcher
import app.ride.ui.ReferenceAction

@AndroidEntryPoint
class CalibratingActivity : Hilt_CalibratingActivity() {

	@Inject
	lateinit var client: BleClient
	@Inject
	lateinit var deviceStore: DeviceStore
	@Inject
	lateinit var blePermissionRequester: PermissionRequester
	@Inject
	lateinit var calibrationCompletionCoordinator: CalibrationStatusUploader
	@Inject
	lateinit var bleReconnectOverlay: BleReconnectController
	/**
	 * Grants and releases the CALIBRATION voice channel in playVoice and onVoiceCompleted, and
	 * holds the stopper list that onCreate and onDestroy register with.
	 */
	@Inject
	lateinit var rideVoiceCoordinator: RideMotionTracker
	@Inject
	lateinit var calibrationRecoveryStore: CalibrationRecoveryStore
	@Inject
	lateinit var heartbeatCalibrationFlowCoordinator: CalibrationController
	@Inject
	lateinit var postureVideoPackRepository: DownloadManager
	/**
	 * Every lateinit view below is bound once in onCreate; reading one before that throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var layoutCalibratingRoot: View
	lateinit var calibrationGridView: CalibrationGridView
	lateinit var viewCenter: View
	lateinit var viewBlob: View
	lateinit var pointTop: View
	lateinit var pointTopRight: View
	lateinit var pointRight: View
	lateinit var pointBottomRight: View
	lateinit var pointBottom: View
	lateinit var pointBottomLeft: View
	lateinit var pointLeft: View
	lateinit var pointTopLeft: View
	lateinit var tvStatusTitle: TextView
	lateinit var tvObstacle: TextView
	lateinit var tvHint: TextView
	lateinit var viewStatusIcon: View
	lateinit var layoutCalibrationStateOverlay: View
	lateinit var viewObstructedInner: View
	lateinit var viewObstructedTarget: View
	lateinit var viewObstructedCenter: View
	lateinit var viewObstructedBand: View
	lateinit var viewSuccessOuter: View
	lateinit var viewSuccessInner: View
	lateinit var viewSuccessCenter: View
	lateinit var tvAutoConfirmStatus: TextView
	lateinit var layoutCountdownOverlay: View
	lateinit var layoutCountdownWheel: View
	lateinit var viewCountdownPulse: View
	lateinit var viewCountdownRing: CountdownWheelView
	lateinit var tvCountdownOverlay: TextView
	lateinit var layoutGyroCard: View
	lateinit var layoutGyroMini: View
	lateinit var tvLuminanceValue: TextView
	/**
	 * Unlike the layout views this one is nullable, because dismissAmbientLightDialog clears it
	 * together with ambientLightArc, so it lives only as long as the ambient-light dialog.
	 */
	var tvAmbientLightValue: TextView? = null
	lateinit var tvLuminanceHint: TextView
	lateinit var progressLuminance: ProgressBar
	lateinit var btnAction: TextView
	lateinit var layoutInstallPositionDetails: View
	/**
	 * Holds the brightness side that updateLuminance last applied, so the progress drawable is
	 * replaced only when the side flips.
	 */
	var luminanceHighlight = false
	/**
	 * Holds the last detection result applied by updateDetection, so the root background changes
	 * only when that result flips.
	 */
	var notDetected = false
	var initJob: Job? = null
	/**
	 * Assigned in onCreate before any collector is launched; onDestroy, cancelAndFinish and the
	 * dialog checks all call it, so they assume onCreate got that far.
	 */
	lateinit var autoConfirmController: AutoConfirmController
	/**
	 * Each dialog field is non-null only while its dialog exists; showPromptDialog and
	 * isAutoConfirmBlocked decide by isShowing, not by null.
	 */
	var promptDialog: AlertDialog? = null
	var retryDialog: AlertDialog? = null
	var errorDialog: AlertDialog? = null
	var successDialog: AlertDialog? = null
	var ambientLightDialog: AlertDialog? = null
	var ambientLightArc: AmbientLightArcView? = null
	var gyroJob: Job? = null
	/**
	 * Once true, showGyroCard switches straight to the mini view without starting the hide job;
	 * resetGyroCard clears it.
	 */
	var gyroMiniShown = false
	/**
	 * playStateVoice skips a state equal to this one, so each mapped state plays its prompt once
	 * until the state changes or resetHintState runs.
	 */
	var lastVoiceState: CalibrationState? = null
	var stateVoiceFinished = false
	/**
	 * At most one player is held: playVoice releases the previous one first, and onVoiceCompleted
	 * clears this field only when it still points at the finishing player.
	 */
	var mediaPlayer: MediaPlayer? = null
	var countdownStarted = false
	var calibrationCompleted = false
	var failVoicePlayed = false
	var resultDelivered = false
	/**
	 * -1 means no countdown step is shown; resetCalibrationOverlays puts it back to -1.
	 */
	var countdownStep = -1
	var voiceStarted = false
	var isCenterHighlighted = false
	var isCalibrating = false
	var hasObservedConnectedState = false
	var disconnectDialogShown = false
	/**
	 * Kept as one instance so that stoppers.remove in onDestroy matches the add in onCreate, since
	 * lambdas compare by identity.
	 */
	val stopper: () -> Unit = { CalibratingAction(this, 3)() }

	// Resolved once, on first access
	private val countdownSecondsValue = lazy(CalibratingAction(this, 4))

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The active page is set here and again in each onStart, and set to NONE in onStop, so it
		// reads INSTALLATION only while the screen is started.
		heartbeatCalibrationFlowCoordinator.setActivePage(DismissDirection.INSTALLATION)
		applyWindowFlags(this)
		setContentView(layout.activity_calibrating)

		// Immersive full-screen mode
		enterImmersiveMode(this)

		layoutCalibratingRoot = findViewById(id.layoutCalibratingRoot)
		calibrationGridView = findViewById(id.calibrationGrid)
		viewCenter = findViewById(id.viewCenter)
		viewBlob = findViewById(id.viewBlob)
		pointTop = findViewById(id.pointTop)
		pointTopRight = findViewById(id.pointTopRight)
		pointRight = findViewById(id.pointRight)
		pointBottomRight = findViewById(id.pointBottomRight)
		pointBottom = findViewById(id.pointBottom)
		pointBottomLeft = findViewById(id.pointBottomLeft)
		pointLeft = findViewById(id.pointLeft)
		pointTopLeft = findViewById(id.pointTopLeft)
		tvStatusTitle = findViewById(id.tvStatusTitle)
		// Field names and view ids differ here and on the tvCalibrationTitle line: tvObstacle
		// shows the status subtitle and tvAutoConfirmStatus shows the calibration title.
		tvObstacle = findViewById(id.tvStatusSubtitle)
		tvHint = findViewById(id.tvStatusHint)
		viewStatusIcon = findViewById(id.viewStatusIcon)
		layoutCalibrationStateOverlay = findViewById(id.layoutCalibrationStateOverlay)
		viewObstructedTarget = findViewById(id.viewObstructedTarget)
		viewObstructedInner = findViewById(id.viewObstructedInner)
		viewObstructedCenter = findViewById(id.viewObstructedCenter)
		viewObstructedBand = findViewById(id.viewObstructedBand)
		viewSuccessOuter = findViewById(id.viewSuccessOuter)
		viewSuccessInner = findViewById(id.viewSuccessInner)
		viewSuccessCenter = findViewById(id.viewSuccessCenter)
		tvAutoConfirmStatus = findViewById(id.tvCalibrationTitle)
		layoutCountdownOverlay = findViewById(id.layoutCountdownOverlay)
		layoutCountdownWheel = findViewById(id.layoutCountdownWheel)
		viewCountdownPulse = findViewById(id.viewCountdownPulse)
		viewCountdownRing = findViewById(id.viewCountdownRing)
		tvCountdownOverlay = findViewById(id.tvCountdownOverlay)
		layoutGyroCard = findViewById(id.layoutGyroCard)
		layoutGyroMini = findViewById(id.layoutGyroMini)
		tvLuminanceValue = findViewById(id.tvLuminanceValue)
		tvLuminanceHint = findViewById(id.tvLuminanceHint)
		progressLuminance = findViewById(id.progressLuminance)
		btnAction = findViewById(id.btnAction)
		layoutInstallPositionDetails = findViewById(id.layoutInstallPositionDetails)

		findViewById<View>(id.btnBack).setOnClickListener(CalibratingClickListener(this, 0))
		onBackPressedDispatcher.addCallback(this, ActivityBackCallback(this, 0))

		// Zero-sized host for the Compose part of the screen
		val composeView = ComposeView(this).apply {
			// The composition is disposed once the view leaves the window, which happens when the
			// activity's content is torn down.
			setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
			// A 0×0 size inside the content FrameLayout keeps the Compose host from covering or
			// shifting the XML layout.
			layoutParams = FrameLayout.LayoutParams(0, 0)
			setContent {
				CalibratingContent(this@CalibratingActivity)
			}
		}
		(findViewById<ViewGroup>(android.R.id.content)).addView(composeView)

		// lifecycleScope runs launched blocks on Main.immediate, so the collectors below start
		// running inside onCreate; the controller must be assigned before them.
		autoConfirmController = AutoConfirmController(
			lifecycleScope,
			AutoConfirmReadyCheck(this, null),
			this::playFailVoiceThenReturnToStart,
			CalibratingAction(this, 0),
			{ client.runGattOperation { (client as BleHeartbeatManager).sendFrame179() } }
		)

		// Only this job is stored, because onDestroy cancels it explicitly; the other launches end
		// when lifecycleScope is cancelled.
		initJob = lifecycleScope.launch { CalibratingStateCollector(this@CalibratingActivity)() }
		lifecycleScope.launch { CalibrationStateLauncher() }
		lifecycleScope.launch { AutoConfirmObserver(this@CalibratingActivity).observe() }
		lifecycleScope.launch { CalibratingLifecycleCollector(this@CalibratingActivity)() }
		lifecycleScope.launch { CalibrationLifecycleCollector() }
		// Paired with stop() in onDestroy.
		bleReconnectOverlay.start()
		rideVoiceCoordinator.stoppers.add(stopper)
		// savedInstanceState is null only on first creation, so a recreated activity does not send
		// the installation command again.
		if (savedInstanceState == null) {
			runCalibrationFlow()
		}
	}

	/**
	 * Dialogs are dismissed before super.onDestroy so their windows are not leaked past the
	 * activity, and the player and voice stopper are released first so no prompt outlives the
	 * screen.
	 */
	override fun onDestroy() {
		rideVoiceCoordinator.stoppers.remove(stopper)
		bleReconnectOverlay.stop()
		releaseMediaPlayer()
		resetGyroCard()
		dismissAmbientLightDialog()
		errorDialog?.dismiss()
		errorDialog = null
		dismissRetryDialog()
		promptDialog?.dismiss()
		promptDialog = null
		successDialog?.dismiss()
		successDialog = null
		super.onDestroy()
		initJob?.cancel()
		autoConfirmController.stop()
	}

	override fun onStart() {
		super.onStart()
		heartbeatCalibrationFlowCoordinator.setActivePage(DismissDirection.INSTALLATION)
	}

	override fun onStop() {
		heartbeatCalibrationFlowCoordinator.setActivePage(DismissDirection.NONE)
		super.onStop()
	}

	/**
	 * Passes false, unlike restartCalibration, so an installation command that is still pending is
	 * not forced again.
	 */
	fun runCalibrationFlow() {
		lifecycleScope.launch { installCalibration(false) }
	}

	/** The retry dialog's 重新校准: the installation command is sent again even if it is still pending. */
	fun restartCalibration() {
		lifecycleScope.launch { installCalibration(true) }
	}

	/**
	 * The controller and the ambient-light dialog are stopped first, so neither reacts while
	 * CalibrationEndCoroutine runs before finish.
	 */
	fun cancelAndFinish() {
		autoConfirmController.stop()
		dismissAmbientLightDialog()
		runCalibration(this::finish)
	}

	/**
	 * The action goes to CalibrationEndCoroutine in lifecycleScope, so it is dropped if the
	 * activity is destroyed before the coroutine reaches it.
	 */
	fun runCalibration(action: () -> Unit) {
		lifecycleScope.launch { CalibrationEndCoroutine(action, this@CalibratingActivity).run() }
	}

	/**
	 * The field is cleared even when the dialog was not showing, so a stale dialog is never
	 * reused.
	 */
	fun dismissRetryDialog() {
		if (retryDialog?.isShowing == true) {
			retryDialog?.dismiss()
		}
		retryDialog = null
	}

	/**
	 * The dialog's inner views are forgotten too, so later updates cannot write into a dismissed
	 * dialog.
	 */
	fun dismissAmbientLightDialog() {
		if (ambientLightDialog?.isShowing == true) {
			ambientLightDialog?.dismiss()
		}
		ambientLightDialog = null
		tvAmbientLightValue = null
		ambientLightArc = null
	}

	/**
	 * Both the fail-voice completion and playFailVoiceThenReturnToStart can call this; the
	 * isFinishing check turns every call after the first finish into a no-op.
	 */
	fun returnToInstallationStartPage() {
		if (isFinishing) return
		autoConfirmController.stop()
		runCalibration(this::finish)
	}

	/**
	 * Only the success and retry dialogs block; an open prompt or ambient-light dialog does not.
	 */
	fun isAutoConfirmBlocked(): Boolean {
		val value = autoConfirmController.state.value
		if (value == CalibrationState.CONFIRMED || value == CalibrationState.CONFIRMING) return true
		return successDialog?.isShowing == true || retryDialog?.isShowing == true
	}

	/**
	 * Checks run in priority order: timed-out returns to the start page, an open success dialog
	 * finishes with RESULT_OK, an open prompt or retry dialog is left alone, and an open
	 * ambient-light dialog cancels the screen; only otherwise a new prompt is shown.
	 */
	fun showPromptDialog() {
		if (autoConfirmController.state.value == CalibrationState.TIMED_OUT) {
			returnToInstallationStartPage()
			return
		}
		if (successDialog?.isShowing == true) {
			setResult(RESULT_OK)
			finish()
			return
		}
		if (promptDialog?.isShowing == true) return
		if (retryDialog?.isShowing == true) return
		if (ambientLightDialog?.isShowing == true) {
			cancelAndFinish()
			return
		}
		promptDialog = showAgreementDialog(
			this,
			string.calibration_dialog_title,
			string.calibration_dialog_message,
			string.calibration_dialog_agree,
			string.calibration_dialog_cancel,
			drawable.icon_novuto_mascot,
			CalibrationContentLambda(2),
			{ CalibratingAction(this, 2)() }
		)
	}

	/**
	 * The first call plays cal_bme_mpu and leaves once it ends; if focus or player creation fails
	 * it leaves at once. A later call leaves only when no player is active, and otherwise waits
	 * for the playing voice to finish.
	 */
	fun playFailVoiceThenReturnToStart() {
		if (isFinishing) return
		bleReconnectOverlay.markPaused()
		if (failVoicePlayed) {
			if (mediaPlayer == null) {
				returnToInstallationStartPage()
			}
		} else if (!playVoice(raw.cal_bme_mpu, this::returnToInstallationStartPage, true)) {
			returnToInstallationStartPage()
		} else {
			failVoicePlayed = true
		}
	}

	/**
	 * The view's tag caches the last state. On a fresh view the tag is null, so setPointState(p,
	 * false) still applies the inactive drawable and stores false; a second identical call returns
	 * early.
	 */
	fun setPointState(pointView: View, active: Boolean) {
		if (pointView.tag as? Boolean == active) return
		pointView.tag = active
		pointView.background = ContextCompat.getDrawable(
			this,
			if (active) drawable.calibration_point_active else drawable.calibration_point_inactive
		)
	}

	/**
	 * isPlaying and stop throw IllegalStateException in some player states, hence runCatching;
	 * stopping this way does not fire the completion listener, so that player's onDone does not
	 * run.
	 */
	fun releaseMediaPlayer() {
		mediaPlayer?.let { player ->
			runCatching { if (player.isPlaying) player.stop() }
			runCatching { player.release() }
		}
		mediaPlayer = null
	}

	/**
	 * The first read runs CalibratingAction kind 4 through the lazy and later reads reuse it; the
	 * value is read as a Number and truncated, so 3.9 would give 3.
	 */
	val countdownSeconds: Int get() {
		return (countdownSecondsValue.value as Number).toInt()
	}

	/**
	 * Not cancelable, so only its two buttons close it. Window background and size are set after
	 * show(); at 1080 px screen width the dialog is (1080 × 0.92).toInt() = 993 px wide.
	 */
	fun showRetryDialog() {
		if (retryDialog?.isShowing == true) return
		retryDialog?.dismiss()
		retryDialog = null
		val dialogView = LayoutInflater.from(this).inflate(layout.dialog_calibration_retry, null)
		val btnCancel = dialogView.findViewById<TextView>(id.buttonLeft)
		val btnRetry = dialogView.findViewById<TextView>(id.buttonRight)
		val dialog = AlertDialog.Builder(this)
			.setView(dialogView)
			.setCancelable(false)
			.create()

        btnCancel.setOnClickListener(ActionClickListener(btnRetry, dialog, this, 2))
        btnRetry.setOnClickListener(ActionClickListener(this, btnRetry, btnCancel, 3))

		dialog.show()
		dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
		val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
		dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
		retryDialog = dialog
	}

	/**
	 * Returns early while finishing, while the mini view is up, or while the full card shows with
	 * its hide job running. Otherwise the full card shows with the mini view kept invisible, and a
	 * new GyroViewHideCoroutine replaces any earlier one.
	 */
	fun showGyroCard() {
		if (isFinishing) return
		if (layoutGyroMini.visibility == View.VISIBLE) return
		if (layoutGyroCard.visibility == View.VISIBLE && gyroJob?.isActive == true) return
		if (gyroMiniShown) {
			resetGyroTransforms()
			layoutGyroCard.visibility = View.GONE
			layoutGyroMini.visibility = View.VISIBLE
			return
		}
		resetGyroTransforms()
		layoutGyroMini.visibility = View.INVISIBLE
		layoutGyroCard.visibility = View.VISIBLE
		gyroJob?.cancel()
		gyroJob = lifecycleScope.launch { GyroViewHideCoroutine() }
	}

	// Centers the value label over the progress position, kept inside the bar
	fun updateLuminanceMarker(progress: Int) {
		val barWidth = progressLuminance.width
		val labelWidth = tvLuminanceValue.width
		if (barWidth > 0 && labelWidth > 0) {
			val max = progressLuminance.max
			// Example with bar 600, label 100, max 1200: progress 600 gives 600/1200·600 − 50 =
			// 250; progress 1200 gives 550, clamped to 500. coerceAtLeast(1) keeps a zero max from
			// dividing by zero.
			val offset = (progress.toFloat() / max.coerceAtLeast(1) * barWidth - labelWidth / 2.0f)
				.coerceIn(0.0f, (barWidth - labelWidth).toFloat().coerceAtLeast(0.0f))
			tvLuminanceValue.translationX = offset
			return
		}
		// Before layout the widths are 0, so the update is posted to run again later.
		progressLuminance.post(CalibratingRunnable(this, progress, 1))
	}

	/**
	 * Running ViewPropertyAnimator animations on the countdown views are cancelled so they stop
	 * where they are after the views are hidden.
	 */
	fun resetCalibrationOverlays() {
		layoutCalibrationStateOverlay.visibility = View.GONE
		viewObstructedTarget.visibility = View.GONE
		viewObstructedInner.visibility = View.GONE
		viewObstructedCenter.visibility = View.GONE
		viewObstructedBand.visibility = View.GONE
		viewSuccessOuter.visibility = View.GONE
		viewSuccessInner.visibility = View.GONE
		viewSuccessCenter.visibility = View.GONE
		layoutCountdownOverlay.visibility = View.GONE
		countdownStep = -1
		viewCountdownRing.reset()
		viewCountdownPulse.animate().cancel()
		layoutCountdownWheel.animate().cancel()
		tvCountdownOverlay.animate().cancel()
	}

	/**
	 * Unlike showGyroCard this clears gyroMiniShown, so the next showGyroCard shows the full card
	 * and starts a new hide job.
	 */
	fun resetGyroCard() {
		gyroJob?.cancel()
		gyroJob = null
		gyroMiniShown = false
		layoutGyroCard.animate().cancel()
		layoutGyroMini.animate().cancel()
		resetGyroTransforms()
		layoutGyroCard.visibility = View.GONE
		layoutGyroMini.visibility = View.GONE
	}

	/**
	 * Returns false without touching the current player when the CALIBRATION channel is refused.
	 * Both listeners share one BooleanRef, so onVoiceCompleted runs once per player even if
	 * completion and error both fire; a null onDone becomes an empty lambda.
	 */
	fun playVoice(resId: Int, onDone: (() -> Unit)?, allowRestart: Boolean): Boolean {
		if (!rideVoiceCoordinator.requestFocus(VoiceChannel.CALIBRATION, allowRestart)) {
			return false
		}
		releaseMediaPlayer()
		val player = MediaPlayer.create(this, resId, voiceAudioAttributes, 0)
		// MediaPlayer.create returns null when the player cannot be built; the granted channel is
		// handed back before returning false.
		if (player == null) {
			rideVoiceCoordinator.release(VoiceChannel.CALIBRATION)
			return false
		}
		val ended = Ref.BooleanRef()
		player.setOnCompletionListener(PlaybackCompletionListener(ended, this, player, onDone ?: {}))
		player.setOnErrorListener(PlaybackErrorListener(ended, this, player, onDone ?: {}))
		player.start()
		mediaPlayer = player
		return true
	}

	fun playStateVoice(state: CalibrationState) {
		// No state prompt plays while the reconnect overlay or the ambient-light dialog is up.
		if (bleReconnectOverlay.stateFlow.value.phase != DialogVisibility.Hidden) return
		if (ambientLightDialog?.isShowing == true) return
		if (state == lastVoiceState) return
		// The prompt is picked by the enum's ordinal, so reordering CalibrationState changes which
		// states have prompts. Any other state clears lastVoiceState, so a mapped state reached
		// again after it plays its prompt again.
		val resId = when (state.ordinal) {
			1 -> 2131623940
			5 -> 2131623958
			6 -> 2131623939
			else -> {
				lastVoiceState = null
				return
			}
		}
		stateVoiceFinished = false
		// lastVoiceState is set only when playback started, so a refused channel lets the same
		// state try again on its next call.
		if (playVoice(resId, null, false)) {
			lastVoiceState = state
		}
	}

	fun updateLuminance(lux: Int) {
		// The check is strict: 1000 lux counts as not bright, 1001 as bright.
		val bright = lux > 1000
		if (bright != luminanceHighlight) {
			luminanceHighlight = bright
			val drawableRes = if (bright) 2131165463 else 2131165462
			// mutate() gives this bar its own drawable state, so setting its level does not affect
			// other users of the same resource.
			progressLuminance.progressDrawable = ContextCompat.getDrawable(this, drawableRes)?.mutate()
		}
		// The bar is capped at 1200 while the label keeps the raw value: 1500 lux shows a full bar
		// and the text "1500 lux".
		val progress = lux.coerceIn(0, 1200)
		// ProgressBar ignores a set to its current value, so going through 0 forces a real change
		// and gives a newly swapped drawable its level.
		progressLuminance.progress = 0
		progressLuminance.progress = progress
		tvLuminanceValue.text = "$lux lux"
		tvLuminanceHint.text = getString(if (bright) 2131689584 else 2131689583)
		// Posted so the marker is placed after the new label text has been measured.
		tvLuminanceValue.post(CalibratingRunnable(this, progress, 0))
	}

	fun updateDetection(state: DetectionState) {
		// Only NOT_DETECTED counts as missing; every other DetectionState counts as detected.
		val missing = state == DetectionState.NOT_DETECTED
		if (missing == notDetected) return
		notDetected = missing
		layoutCalibratingRoot.setBackgroundResource(if (missing) 2131165288 else 2131165317)
	}

	fun resetBlob() {
		viewBlob.visibility = View.GONE
		viewBlob.translationX = 0.0f
		viewBlob.translationY = 0.0f
		// All eight points go inactive; setPointState skips those whose tag already says inactive.
		setPointState(pointTop, false)
		setPointState(pointTopRight, false)
		setPointState(pointRight, false)
		setPointState(pointBottomRight, false)
		setPointState(pointBottom, false)
		setPointState(pointBottomLeft, false)
		setPointState(pointLeft, false)
		setPointState(pointTopLeft, false)
		viewCenter.background = ContextCompat.getDrawable(this, 2131165281)
	}

	/**
	 * Clears scale, offset and alpha left over from gyro card animations, so the next visibility
	 * change starts from the neutral pose.
	 */
	fun resetGyroTransforms() {
		layoutGyroCard.translationX = 0.0f
		layoutGyroCard.translationY = 0.0f
		layoutGyroCard.scaleX = 1.0f
		layoutGyroCard.scaleY = 1.0f
		layoutGyroCard.alpha = 1.0f
		layoutGyroMini.translationX = 0.0f
		layoutGyroMini.translationY = 0.0f
		layoutGyroMini.scaleX = 1.0f
		layoutGyroMini.scaleY = 1.0f
		layoutGyroMini.alpha = 1.0f
	}

	/** The reconnect sheet's way out: the recovery record is dropped and the screen closes (ReferenceAction kind 6). */
	fun abandonInstallationCalibrationFromReconnectSheet() {
		ReferenceAction(this, 6)()
	}

	/** Renders [state] as the auto-confirm state collector does. */
	suspend fun applyState(state: CalibrationState) {
		ActionHandler(this, 0).emit(state)
	}

	/** Shows the screen for the state the controller ended in: success or the timed-out reset. */
	suspend fun showCalibrationResult() {
		applyState(autoConfirmController.state.value)
	}

	/** The device still calibrates: auto-confirm starts over from the current sensor readings. */
	fun resumeCalibration() {
		autoConfirmController.reset()
	}

	/**
	 * The device is in its gyro step: the controller waits for its result again, with the same
	 * timeout as after sending the gyro command, and the gyro card shows.
	 */
	fun startGyroCalibration() {
		val controller = autoConfirmController
		// The old timeout watch is stopped before a new one is stored, so only one watch runs; it
		// lives in the activity's lifecycleScope and ends with it.
		controller.clearAll()
		controller.suppressed = true
		controller.awaitingResult = true
		controller._state.value = CalibrationState.GYRO_CALIBRATING
		controller.stopTimeoutWatch()
		controller.timeoutJob = lifecycleScope.launch { GyroCalibrationWatcher(controller).run() }
		showGyroCard()
	}

	/** Outside the gyro step the full card is hidden; the mini view stays once it has been shown. */
	fun updateGyroCardVisibility() {
		if (gyroMiniShown) showGyroCard() else resetGyroCard()
	}

	/** Forgets which voice prompts have played, so the next state plays its prompt again. */
	fun resetHintState() {
		voiceStarted = false
		lastVoiceState = null
	}

	fun setActionButtonState(state: ActionButtonState) {
		when (state) {
			// IDLE shows the idle styling and makes the button neither clickable nor focusable.
			ActionButtonState.IDLE -> {
				btnAction.background = ContextCompat.getDrawable(this, drawable.bg_indicator_idle)
				btnAction.setTextColor(ContextCompat.getColor(this, color.indicator_idle_text))
				btnAction.text = getString(string.calibration_status_idle)
				btnAction.isClickable = false
				btnAction.isFocusable = false
			}
		}
	}

	/** Starts the guide video pack download and returns the calibration result (ActionDispatcher kind 3). */
	fun onPackDownloadConfirmed(pack: PostureVideoPack) {
		ActionDispatcher(3, this, pack)()
	}

	/** The start prompt has played (ReferenceAction kind 9): it counts as this round's voice. */
	fun onStartVoiceDone() {
		voiceStarted = true
	}

	/** The calibration is done (ReferenceAction kind 10): the screen returns its result. */
	fun finishCalibration() {
		setResult(RESULT_OK)
		finish()
	}

	/**
	 * Declining the pack download gives the same RESULT_OK as a finished calibration.
	 */
	fun onPackDownloadDeclined() {
		setResult(RESULT_OK)
		finish()
	}

	companion object {
		/** Runs once per player, whether playback completes or fails ([ended] guards it). */
		fun onVoiceCompleted(ended: Ref.BooleanRef, activity: CalibratingActivity, player: MediaPlayer, onDone: () -> Unit) {
			if (ended.element) return
			ended.element = true
			// Only cleared when it still points at this player, so a newer player that playVoice
			// has already started is kept.
			if (activity.mediaPlayer == player) {
				activity.mediaPlayer = null
			}
			runCatching { player.release() }
			// The channel is released before onDone, so a voice started from onDone can get focus
			// again.
			activity.rideVoiceCoordinator.release(VoiceChannel.CALIBRATION)
			onDone()
		}

		/**
		 * Both buttons always get the same state; disabled ones are drawn at half opacity.
		 */
		fun setButtonsEnabled(first: TextView, second: TextView, enabled: Boolean) {
			first.isEnabled = enabled
			first.isClickable = enabled
			first.alpha = if (enabled) 1.0f else 0.5f
			second.isEnabled = enabled
			second.isClickable = enabled
			second.alpha = if (enabled) 1.0f else 0.5f
		}
	}

}
