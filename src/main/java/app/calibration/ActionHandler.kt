/*
 * Renders the state of a calibration screen on a CalibratingActivity as a coroutine FlowCollector,
 * with the constructor's kind fixed for the instance's lifetime. With kind 0 each emitted value is
 * a CalibrationState, which is mapped to an OverlayMode; that mode drives overlay visibility, hint
 * and status text and the countdown ring spin, after which a per-state block runs dialogs, the
 * gyro card, finishing the activity or a full page reset. With any other kind each value is the
 * current countdown second, and a change of second replays pop-in animations on the countdown
 * text, wheel and pulse. Both paths share activity.countdownStep: the state path writes -1
 * whenever the countdown overlay is hidden, so the next second shown always animates. Every
 * emission mutates views and starts animators, so the flow must be collected on the main thread.
 */
package app.calibration

import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.download.Downloading
import app.download.PackReady
import app.download.PostureVideoPack
import app.ui.util.ComposeViewUtils.showAgreementDialog
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.CalibratingActivity
import kotlinx.coroutines.flow.FlowCollector

// ===========================================================================
// region -- CalibrationAutoConfirmState 渲染 ----------------------------
//
// 收到 CalibrationAutoConfirmState 后更新 UI：
//   BRIGHT_LIGHT  → 更新提示文字
//   其它状态      → 切换遮罩/按钮/动画，并执行状态专属副作用
// ===========================================================================

class ActionHandler(
    private val activity: CalibratingActivity,
    private val kind: Int,
) : FlowCollector<Any?> {
    // kind 0：CalibrationAutoConfirmState；其它：倒计时第几秒（Int）
    override suspend fun emit(value: Any?) {
        // A value of the wrong type for this instance's kind, or null, makes the cast below throw
        // instead of being skipped.
        when (kind) {
            0 -> {
                val state = value as CalibrationState
                // 检查环境光弹窗是否正在显示
                val dialog = activity.ambientLightDialog
                // A null dialog counts as not showing.
                val ambientShowing = (dialog != null) && dialog.isShowing
                // While the ambient-light dialog is up, every state except BRIGHT_LIGHT is dropped
                // completely: no voice, no visibility change, no side effect. BRIGHT_LIGHT only
                // rewrites the hint text, so code in the else branch never sees BRIGHT_LIGHT.
                if (ambientShowing || state == CalibrationState.BRIGHT_LIGHT) {
                    if (state == CalibrationState.BRIGHT_LIGHT) {
                        activity.tvHint.text = activity.getString(R.string.brightlightdesc)
                    }
                } else {
                    // The state's voice prompt plays on every emission that reaches this point,
                    // including repeats of the same state.
                    activity.playStateVoice(state)
                    // Used as an expression with no else arm, so a new CalibrationState value will
                    // not compile until it is mapped here and in the status-text when below.
                    val overlayMode = when (state) {
                        CalibrationState.SUCCESS_FEEDBACK -> OverlayMode.SUCCESS_FEEDBACK
                        CalibrationState.COUNTING_DOWN,
                        CalibrationState.CONFIRMED,
                        CalibrationState.READY_FOR_CONFIRMATION,
                        CalibrationState.CONFIRMING -> OverlayMode.SUCCESS_COUNTDOWN

                        CalibrationState.OBSTRUCTED -> OverlayMode.OBSTRUCTED
                        CalibrationState.CALIBRATING,
                        CalibrationState.BRIGHT_LIGHT,
                        CalibrationState.GYRO_CALIBRATING,
                        CalibrationState.SEND_FAILED,
                        CalibrationState.TIMED_OUT -> OverlayMode.NONE
                    }
                    // Three flags come from one mode. For example, OBSTRUCTED gives overlay shown,
                    // success group hidden and obstructed group shown, while CONFIRMED gives
                    // overlay and success group shown and obstructed group hidden.
                    val showCalibrationOverlay = overlayMode != OverlayMode.NONE
                    val showSuccessOverlay = overlayMode == OverlayMode.SUCCESS_FEEDBACK ||
                        overlayMode == OverlayMode.SUCCESS_COUNTDOWN
                    val showObstructedOverlay = overlayMode == OverlayMode.OBSTRUCTED
                    // The overlay groups use GONE, so hidden groups take no layout space. The hint
                    // and status views further down use INVISIBLE, so they keep their space.
                    activity.layoutCalibrationStateOverlay.visibility =
                        if (showCalibrationOverlay) View.VISIBLE else View.GONE
                    activity.viewObstructedTarget.visibility =
                        if (showObstructedOverlay) View.VISIBLE else View.GONE
                    activity.viewObstructedInner.visibility =
                        if (showObstructedOverlay) View.VISIBLE else View.GONE
                    activity.viewObstructedCenter.visibility =
                        if (showObstructedOverlay) View.VISIBLE else View.GONE
                    activity.viewObstructedBand.visibility =
                        if (showObstructedOverlay) View.VISIBLE else View.GONE
                    activity.viewSuccessOuter.visibility =
                        if (showSuccessOverlay) View.VISIBLE else View.GONE
                    activity.viewSuccessInner.visibility =
                        if (showSuccessOverlay) View.VISIBLE else View.GONE
                    activity.viewSuccessCenter.visibility =
                        if (showSuccessOverlay) View.VISIBLE else View.GONE
                    // For example, CALIBRATING has no overlay and is not TIMED_OUT, so the hint
                    // stays visible. OBSTRUCTED hides the hint and shows the status line instead.
                    val hideTopCalibrationText =
                        state == CalibrationState.TIMED_OUT
                    activity.tvHint.visibility =
                        if (hideTopCalibrationText || showCalibrationOverlay) View.INVISIBLE else View.VISIBLE
                    // Install-position details are hidden for every state that reaches here.
                    activity.layoutInstallPositionDetails.visibility = View.GONE
                    activity.tvAutoConfirmStatus.visibility =
                        if (showCalibrationOverlay && !hideTopCalibrationText) View.VISIBLE else View.INVISIBLE
                    // Only COUNTING_DOWN shows the countdown overlay, although CONFIRMED,
                    // READY_FOR_CONFIRMATION and CONFIRMING share its SUCCESS_COUNTDOWN overlay
                    // mode.
                    val showCountdownOverlay = state == CalibrationState.COUNTING_DOWN
                    activity.layoutCountdownOverlay.visibility =
                        if (showCountdownOverlay) View.VISIBLE else View.GONE
                    if (showCountdownOverlay) {
                        val ringView = activity.viewCountdownRing
                        val spinAnimator = ringView.spinAnimator
                        // Repeated COUNTING_DOWN emissions reuse the running animator, so spins
                        // never stack on the ring.
                        val isSpinRunning = spinAnimator != null && spinAnimator.isRunning
                        if (!isSpinRunning) {
                            // Runs one full turn every 10000 ms, linearly and without end, which
                            // is 36 degrees per second. It runs until something stops the animator
                            // stored on the ring.
                            val animator = ValueAnimator.ofFloat(0f, 360f)
                            animator.duration = 10000L
                            animator.repeatCount = ValueAnimator.INFINITE
                            animator.interpolator = LinearInterpolator()
                            animator.addUpdateListener(AnimationUpdateListener(ringView, 1))
                            animator.start()
                            ringView.spinAnimator = animator
                        }
                    } else {
                        // Setting -1 makes the next countdown second, even one equal to the last
                        // second shown, pass the step comparison and replay its animations.
                        activity.countdownStep = -1
                        activity.viewCountdownRing.reset()
                        // Cancelling a view property animation leaves its properties at their
                        // interrupted values, so the scale and alpha of the wheel and text are
                        // restored explicitly. The pulse's scale and alpha are left as they are;
                        // the countdown path sets them again before each pulse.
                        activity.viewCountdownPulse.animate().cancel()
                        activity.layoutCountdownWheel.animate().cancel()
                        activity.tvCountdownOverlay.animate().cancel()
                        activity.layoutCountdownWheel.scaleX = 1f
                        activity.layoutCountdownWheel.scaleY = 1f
                        activity.tvCountdownOverlay.scaleX = 1f
                        activity.tvCountdownOverlay.scaleY = 1f
                        activity.tvCountdownOverlay.alpha = 1f
                    }
                    // The status text is non-empty only for the success-family states and
                    // OBSTRUCTED, which are the states that show an overlay.
                    activity.tvAutoConfirmStatus.text = when (state) {
                        CalibrationState.CALIBRATING -> ""
                        CalibrationState.COUNTING_DOWN, CalibrationState.READY_FOR_CONFIRMATION, CalibrationState.CONFIRMED, CalibrationState.CONFIRMING, CalibrationState.SUCCESS_FEEDBACK -> activity.getString(
                            R.string.autocalibrating
                        )

                        CalibrationState.GYRO_CALIBRATING -> ""
                        CalibrationState.OBSTRUCTED -> activity.getString(R.string.ls_calib_fail_e1)
                        CalibrationState.SEND_FAILED -> ""
                        CalibrationState.BRIGHT_LIGHT -> ""
                        CalibrationState.TIMED_OUT -> ""
                    }
                    // -------- 按状态执行专属副作用 --------
                    when (state) {
                        CalibrationState.CALIBRATING -> {
                            // Re-entering calibration closes any open retry dialog before the gyro
                            // card visibility is refreshed.
                            activity.dismissRetryDialog()
                            activity.updateGyroCardVisibility()
                        }

                        CalibrationState.READY_FOR_CONFIRMATION -> {
                            activity.resetGyroCard()
                            // The dialog is shown first and its buttons are then enabled. If the
                            // dialog or either button cannot be found, emit returns with the
                            // buttons untouched.
                            activity.showRetryDialog()
                            val okDialog = activity.retryDialog ?: return
                            val okLeft = okDialog.findViewById<TextView>(R.id.buttonLeft) ?: return
                            val okRight = okDialog.findViewById<TextView>(R.id.buttonRight) ?: return
                            CalibratingActivity.setButtonsEnabled(okLeft, okRight, true)
                        }

                        // Disables the same two buttons that READY_FOR_CONFIRMATION enabled, so
                        // they stay inert while confirmation runs. With no dialog or buttons
                        // present this emission does nothing further.
                        CalibrationState.CONFIRMING -> {
                            val confirmedDialog = activity.retryDialog ?: return
                            val confirmedLeft =
                                confirmedDialog.findViewById<TextView>(R.id.buttonLeft) ?: return
                            val confirmedRight =
                                confirmedDialog.findViewById<TextView>(R.id.buttonRight) ?: return
                            CalibratingActivity.setButtonsEnabled(confirmedLeft, confirmedRight, false)
                        }

                        CalibrationState.CONFIRMED -> {
                            // 校准成功时若路面/山地视频包未就绪，弹窗询问是否下载；
                            // 已就绪或下载中则直接返回成功结果。
                            activity.resetGyroCard()
                            activity.dismissRetryDialog()
                            // Past this point the code either finishes the activity or opens a
                            // dialog. Neither step runs on an activity that is already finishing.
                            if (activity.isFinishing) return
                            // A countdownSeconds value of 0 selects ROAD; any other value,
                            // negative ones included, selects MOUNTAIN.
                            val targetTag = if (activity.countdownSeconds == 0) {
                                PostureVideoPack.ROAD
                            } else {
                                PostureVideoPack.MOUNTAIN
                            }
                            // Reads a snapshot of the current pack states. A pack with no entry
                            // yields null and, like any state other than ready or downloading,
                            // falls through to the download prompt.
                            val packStates = activity.postureVideoPackRepository.states.value
                            val targetState = packStates[targetTag]
                            when (targetState) {
                                is PackReady,
                                is Downloading -> {
                                    // When the pack is ready or already downloading, the activity
                                    // finishes with RESULT_OK and no dialog is shown.
                                    activity.setResult(Activity.RESULT_OK)
                                    activity.finish()
                                    return
                                }

                                else -> {}
                            }
                            // 弹窗去重，防止前一个弹窗未消失时叠加
                            val existingDialog = activity.successDialog
                            // A dialog that still exists but is no longer showing does not block a
                            // new one. The new dialog then replaces it in activity.successDialog.
                            if (existingDialog != null && existingDialog.isShowing) return
                            val bodyRes = if (targetTag == PostureVideoPack.ROAD) {
                                R.string.pack_download_dialog_outdoor_message
                            } else {
                                R.string.pack_download_dialog_mountain_message
                            }
                            // The confirm callback receives the pack tag chosen above, so the
                            // activity downloads the same pack that the message names.
                            val successDialog = showAgreementDialog(
                                activity,
                                R.string.calibration_success_title,
                                bodyRes,
                                R.string.calibration_success_message,
                                R.string.calibration_success_primary,
                                R.drawable.ic_pack_download,
                                { activity.onPackDownloadConfirmed(targetTag) },
                                { activity.onPackDownloadDeclined() },
                            )
                            // Back presses and outside touches cannot close the dialog, so it ends
                            // only through one of the two callbacks.
                            successDialog.setCancelable(false)
                            successDialog.setCanceledOnTouchOutside(false)
                            // Stored so that a later CONFIRMED emission sees it in the duplicate
                            // check.
                            activity.successDialog = successDialog
                        }

                        // Unlike most other branches, this one leaves the retry dialog as it is.
                        CalibrationState.GYRO_CALIBRATING -> activity.showGyroCard()

                        CalibrationState.SEND_FAILED -> {
                            activity.resetGyroCard()
                            activity.dismissRetryDialog()
                            // The gyro card is reset and the retry dialog closed before the
                            // failure toast appears. The overlays were already hidden above,
                            // because SEND_FAILED maps to NONE.
                            Toast.makeText(
                                activity,
                                R.string.ls_calib_fail_e4,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        CalibrationState.TIMED_OUT -> {
                            // 超时：复位整个校准页
                            activity.resetGyroCard()
                            activity.dismissRetryDialog()
                            // The auto-confirm controller is stopped before the grid, blob and
                            // hint are cleared, so no further automatic confirmation follows the
                            // reset.
                            activity.autoConfirmController.stop()
                            activity.promptDialog?.dismiss()
                            activity.promptDialog = null
                            // A default CalibrationGridRenderState is passed to return the grid to
                            // its initial drawing.
                            activity.calibrationGridView.updateGrid(CalibrationGridRenderState())
                            activity.resetBlob()
                            activity.resetHintState()
                            activity.isCalibrating = false
                            // The hint was already made INVISIBLE above for TIMED_OUT. Here its
                            // text is cleared as well, so no stale text returns when it is shown
                            // again.
                            activity.tvHint.text = ""
                            activity.tvHint.visibility = View.INVISIBLE
                            activity.tvAutoConfirmStatus.text = ""
                            activity.tvAutoConfirmStatus.visibility = View.INVISIBLE
                            activity.layoutInstallPositionDetails.visibility = View.GONE
                            // The disabled background, colour, label and non-clickable state are
                            // set after setActionButtonState, so for this emission they are the
                            // final values on the button.
                            activity.setActionButtonState(ActionButtonState.IDLE)
                            activity.btnAction.background =
                                ContextCompat.getDrawable(activity, R.drawable.bg_btn_disabled)
                            activity.btnAction.setTextColor(
                                ContextCompat.getColor(activity, R.color.text_disabled)
                            )
                            activity.btnAction.text = activity.getString(R.string.start_calibration)
                            activity.btnAction.isClickable = false
                            activity.btnAction.isFocusable = false
                        }

                        else -> {
                            // Reached by COUNTING_DOWN, SUCCESS_FEEDBACK and OBSTRUCTED, which
                            // only reset the gyro card and close the retry dialog.
                            activity.resetGyroCard()
                            activity.dismissRetryDialog()
                        }
                    }
                }
            }

            else -> {
                // Fractions are truncated, so 3.7 shows as 3. A value of zero or below returns
                // early, leaving the text and animations as they were.
                val step = (value as Number).toInt()
                if (step <= 0) return
                activity.tvCountdownOverlay.text =
                    activity.getString(R.string.countdown_step, step)
                // The text is rewritten on every emission, but animations run only when the second
                // changes. For the emissions 3, 3, 2, the animations play for the first 3, are
                // skipped for the second 3 and play again for 2.
                if (step != activity.countdownStep) {
                    activity.countdownStep = step
                    activity.tvCountdownOverlay.animate().cancel()
                    // The pivot is centred only once the view has been laid out. Before layout its
                    // width is 0 and the current pivot is kept.
                    if (activity.tvCountdownOverlay.width > 0) {
                        activity.tvCountdownOverlay.pivotX = activity.tvCountdownOverlay.width / 2f
                        activity.tvCountdownOverlay.pivotY = activity.tvCountdownOverlay.height / 2f
                    }
                    // The text starts small and faint, then grows to full size in 320 ms. The
                    // overshoot interpolator with tension 1.6 carries it briefly past scale 1
                    // before it settles.
                    activity.tvCountdownOverlay.scaleX = 0.45f
                    activity.tvCountdownOverlay.scaleY = 0.45f
                    activity.tvCountdownOverlay.alpha = 0.25f
                    activity.tvCountdownOverlay.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(320L)
                        .setInterpolator(OvershootInterpolator(1.6f))
                        .start()
                    // The wheel pulses from 0.88 to full size over the same 320 ms, using the
                    // default interpolator.
                    activity.layoutCountdownWheel.animate().cancel()
                    if (activity.layoutCountdownWheel.width > 0) {
                        activity.layoutCountdownWheel.pivotX = activity.layoutCountdownWheel.width / 2f
                        activity.layoutCountdownWheel.pivotY = activity.layoutCountdownWheel.height / 2f
                    }
                    activity.layoutCountdownWheel.scaleX = 0.88f
                    activity.layoutCountdownWheel.scaleY = 0.88f
                    activity.layoutCountdownWheel.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(320L)
                        .start()
                    // The pulse grows from 0.7 to 1.45 while fading from 0.7 to 0 over 820 ms. A
                    // new second arriving within that time cancels it mid-fade and starts it
                    // again.
                    activity.viewCountdownPulse.animate().cancel()
                    if (activity.viewCountdownPulse.width > 0) {
                        activity.viewCountdownPulse.pivotX = activity.viewCountdownPulse.width / 2f
                        activity.viewCountdownPulse.pivotY = activity.viewCountdownPulse.height / 2f
                    }
                    activity.viewCountdownPulse.scaleX = 0.7f
                    activity.viewCountdownPulse.scaleY = 0.7f
                    activity.viewCountdownPulse.alpha = 0.7f
                    activity.viewCountdownPulse.animate()
                        .scaleX(1.45f)
                        .scaleY(1.45f)
                        .alpha(0f)
                        .setDuration(820L)
                        .start()
                }
            }
        }
    }
}

// endregion
