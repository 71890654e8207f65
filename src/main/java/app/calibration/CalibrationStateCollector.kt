/*
 * Drives the calibration screen of CalibratingActivity from four kinds of flow values, and
 * caseIndex tells each collector instance which kind it receives. Outside gyro calibration, a
 * position measurement above 1000 lux resets the screen and shows a light dialog. Any other
 * position measurement becomes a grid phase, an eight-direction indicator, a moving blob, hint
 * texts and an update to autoConfirmController. Reconnect-overlay and connection-state values stop
 * audio, reset the screen and may show a one-time disconnect dialog. A trigger value runs
 * runAutoConfirm, which waits for the device's installation flag and moves the controller to
 * retry, resume, gyro calibration or the result screen. All paths share the activity's fields,
 * such as voiceStarted, the dialog references and the controller state, and that state also
 * decides whether later measurements are handled at all.
 */
package app.calibration

import android.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.dialog.DialogFactory
import app.ride2.BleReconnectOverlayState
import app.ride2.DialogVisibility
import app.ride3.BleEvent
import app.ride3.ConnectionState
import app.ride3.DeviceMessage
import app.ride3.ErrorState
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import scooter.link.BleIdle
import scooter.link.PositionMeasurement
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Log tag for the measurement reports and the connection-state lines written by this collector.
 */
private const val MCP_TAG = "CalibrationInstallPosition"

/**
 * One instance collects one flow. caseIndex 0 expects BleEvent values, 1 expects
 * BleReconnectOverlayState, 2 takes any value as a trigger, and any other index expects
 * ConnectionState. The casts in emit throw if a value of another type, or null, arrives on a
 * branch that casts.
 */
class CalibrationStateCollector(
    private val activity: CalibratingActivity,
    private val caseIndex: Int
) : FlowCollector<Any?> {

    /**
     * Touches views directly, so the flows must be collected on the main thread; every branch
     * reads and writes activity state through the with block.
     */
    override suspend fun emit(value: Any?) {
        with(activity) {
            when (caseIndex) {
                0 -> {
                    // An ErrorState only shows its message in a short toast and changes no screen
                    // state.
                    when (val message = (value as BleEvent)) {
                        is DeviceMessage -> {
                            // Inside a DeviceMessage only PositionMeasurement updates the screen;
                            // BleIdle and every other payload are ignored.
                            when (val msg = message.message) {
                                is PositionMeasurement -> {

                                    // 确认流程或超时状态下不处理安装位置回复
                                    val st0 = autoConfirmController.state.value
                                    // These states belong to the confirmation path, and
                                    // runAutoConfirm itself sets READY_FOR_CONFIRMATION on a
                                    // failed result. Returning here keeps late position readings
                                    // from redrawing the grid, hints or controller input while a
                                    // result is being confirmed.
                                    val inConfirmOrTimeout =
                                        st0 in setOf(
                                            CalibrationState.READY_FOR_CONFIRMATION,
                                            CalibrationState.CONFIRMING,
                                            CalibrationState.CONFIRMED,
                                            CalibrationState.TIMED_OUT
                                        )
                                    if (inConfirmOrTimeout) return

                                    // 陀螺仪校准中不处理光照
                                    val inGyroOrCalibrate = inConfirmOrTimeout ||
                                            st0 == CalibrationState.GYRO_CALIBRATING
                                    // Past the return above, inGyroOrCalibrate is true only in
                                    // GYRO_CALIBRATING. In that state the light check, voice
                                    // prompt and controller update are skipped, but the grid, blob
                                    // and hints below are still drawn.
                                    val lux = msg.ambientLight
                                    // Readings up to and including 1000 lux pass; 1001 already
                                    // counts as too bright.
                                    val lightOk = lux <= 1000

                                    // 环境光照强度弹窗（仅在校准中）
                                    if (!inGyroOrCalibrate) {
                                        if (!lightOk) {
                                            if (!isFinishing) {
                                                // An open light dialog is updated in place with the
                                                // new value, so repeated bright readings don't stack
                                                // dialogs.
                                                if (ambientLightDialog?.isShowing == true) {
                                                    tvAmbientLightValue?.text = lux.toString()
                                                    ambientLightArc?.setAmbientLightLux(lux)
                                                } else {
                                                    // Prompt and retry dialogs are closed first so only
                                                    // the light dialog is on screen; it is
                                                    // non-cancelable and closes through its exit button
                                                    // or dismissAmbientLightDialog.
                                                    promptDialog?.takeIf { it.isShowing }?.let {
                                                        it.dismiss()
                                                        promptDialog = null
                                                    }
                                                    retryDialog?.takeIf { it.isShowing }?.let {
                                                        it.dismiss()
                                                        retryDialog = null
                                                    }
                                                    resetGyroCard()
                                                    val dialogView = LayoutInflater.from(this)
                                                        .inflate(R.layout.dialog_ambient_light, null)

                                                    // The views are kept on the activity so the in-place
                                                    // update above can reach them on later readings.
                                                    tvAmbientLightValue = dialogView.findViewById(R.id.tv_ambient_light_value)
                                                    ambientLightArc = dialogView.findViewById(R.id.ambient_arc)

                                                    tvAmbientLightValue?.text = lux.toString()
                                                    ambientLightArc?.setAmbientLightLux(lux)

                                                    val dialog = AlertDialog.Builder(this)
                                                        .setView(dialogView)
                                                        .setCancelable(false)
                                                        .create()
                                                    dialogView.findViewById<TextView>(R.id.tv_ambient_light_exit)
                                                        .setOnClickListener(CalibratingClickListener(this, 1))
                                                    dialog.show()
                                                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                                                    // Width is 92% of the screen width, e.g. 1080 px
                                                    // gives 993 px after truncation, and the height
                                                    // wraps the content.
                                                    dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.92f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
                                                    ambientLightDialog = dialog
                                                }
                                            }
                                        } else {
                                            // A reading back within the limit closes the light
                                            // dialog and then goes on to the normal handling
                                            // below.
                                            dismissAmbientLightDialog()
                                        }

                                        // 光照过强：重置校准界面
                                        if (!lightOk) {
                                            // Too bright: the screen and controller are reset even
                                            // when the activity is finishing and no dialog was
                                            // built. The rest of the handler is then skipped, so
                                            // this reading produces no grid, blob or tracking
                                            // input.
                                            releaseMediaPlayer()
                                            voiceStarted = false
                                            lastVoiceState = CalibrationState.BRIGHT_LIGHT
                                            autoConfirmController.clearAll()
                                            // Right after clearAll the controller gets a fixed
                                            // reading: aligned, obstacle and the third flag all
                                            // false (the normal call below passes true there),
                                            // with row 6 and column 3.
                                            autoConfirmController.onSensorUpdate(
                                                false,
                                                false,
                                                false,
                                                6,
                                                3
                                            )
                                            retryDialog?.takeIf { it.isShowing }?.let { dialog ->
                                                dialog.dismiss()
                                                retryDialog = null
                                            }
                                            resetGyroCard()

                                            // 清除图形正方形、圆点、蓝色点
                                            calibrationGridView.updateGrid(CalibrationGridRenderState())
                                            resetCalibrationOverlays()
                                            resetBlob()
                                            isCenterHighlighted = false

                                            tvHint.visibility = View.VISIBLE
                                            tvHint.text = getString(R.string.calibration_hint_bright_light)
                                            tvAutoConfirmStatus.visibility = View.INVISIBLE
                                            layoutInstallPositionDetails.visibility = View.GONE
                                            tvLuminanceValue.text = "$lux lux"
                                            updateLuminance(lux)
                                            updateDetection(CalibrationPhase.IDLE)

                                            btnAction.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_indicator_idle))
                                            btnAction.setTextColor(ContextCompat.getColor(this, R.color.indicator_idle_text))
                                            btnAction.setText(getString(R.string.calibration_status_idle))
                                            btnAction.isClickable = false
                                            btnAction.isFocusable = false
                                            // Because of this return, the target, phase, log
                                            // report and indicator code below run only for
                                            // readings within the light limit or during gyro
                                            // calibration.
                                            return
                                        }
                                    }

                                    // 最近的目标点（曼哈顿距离）
                                    val target = TargetPositions.targets.minBy {
                                        // The nearest target by Manhattan distance is picked, and
                                        // minBy keeps the first of equal candidates; e.g. a
                                        // reading at row 4, column 5 against a target at row 3,
                                        // column 3 scores 1 + 2 = 3.
                                        abs(it.row - msg.row) + abs(it.column - msg.column)
                                    }

                                    // Alignment needs overlapped == 2; any other value, including
                                    // 1, counts as not aligned.
                                    val aligned = msg.overlapped == 2
                                    // Row 0 with column 0 means no detection, so cell (0,0) is
                                    // never drawn as a position even though it lies in the 0..7
                                    // range.
                                    val notDetected = msg.row == 0 && msg.column == 0
                                    val inGrid = !notDetected &&
                                            msg.row >= 0 && msg.row < 8 &&
                                            msg.column >= 0 && msg.column < 8
                                    // Precedence is obstacle, no detection, out of grid, aligned,
                                    // tracking. E.g. obstacleFlag 1 at row 3, column 4 with
                                    // overlapped 2 is OBSTRUCTED, yet cell (3,4) still goes to the
                                    // grid.
                                    val phase = when {
                                        msg.obstacleFlag != 0 -> CalibrationPhase.OBSTRUCTED
                                        notDetected -> CalibrationPhase.NOT_DETECTED
                                        !inGrid -> CalibrationPhase.OUT_OF_RANGE
                                        aligned -> CalibrationPhase.SUCCESS
                                        else -> CalibrationPhase.TRACKING
                                    }
                                    // The cell is null whenever the reading is outside 0..7 or at
                                    // (0,0), and the guide line is drawn only in TRACKING.
                                    val gridState = CalibrationGridRenderState(
                                        currentCell = if (inGrid) GridPoint(msg.row, msg.column) else null,
                                        mode = phase,
                                        shouldDrawGuideLine = phase == CalibrationPhase.TRACKING
                                    )
                                    calibrationGridView.updateGrid(gridState)
                                    val mode = gridState.mode

                                    // 语音提示：仅在重连弹窗隐藏时处理
                                    if (!inGyroOrCalibrate) {
                                        val notDetectedMode = mode == CalibrationPhase.NOT_DETECTED
                                        // The middle-position prompt plays once per run of
                                        // NOT_DETECTED readings. Any other mode, an open light
                                        // dialog or a controller state in the listed set clears
                                        // voiceStarted, so the next NOT_DETECTED reading plays it
                                        // again. While the reconnect overlay is not Hidden,
                                        // nothing here changes.
                                        if (bleReconnectOverlay.stateFlow.value.phase == DialogVisibility.Hidden) {
                                            if (ambientLightDialog?.isShowing == true) {
                                                voiceStarted = false
                                            } else {
                                                val autoState = autoConfirmController.state.value
                                                if (autoState in setOf(
                                                        CalibrationState.SUCCESS_FEEDBACK,
                                                        CalibrationState.COUNTING_DOWN,
                                                        CalibrationState.GYRO_CALIBRATING,
                                                        CalibrationState.READY_FOR_CONFIRMATION,
                                                        CalibrationState.CONFIRMING,
                                                        CalibrationState.CONFIRMED,
                                                        CalibrationState.TIMED_OUT
                                                    )
                                                ) {
                                                    voiceStarted = false
                                                } else if (!notDetectedMode) {
                                                    voiceStarted = false
                                                } else if (!voiceStarted && playVoice(R.raw.middle_position, null, false)) {
                                                    // 本轮语音成功播放后才记为已完成
                                                    voiceStarted = true
                                                }
                                            }
                                        }
                                    }

                                    // 安装位置回复（0x00A5）
                                    val report = StringBuilder("[0x00A5 安装位置回复]\n")
                                        .append("位置重合：" + if (msg.overlapped == 1) "已重合（1）" else "未重合（0）")
                                        .append('\n')
                                        .append("当前点：行=${msg.row}，列=${msg.column}")
                                        .append('\n')
                                        .append("目标点：行=${target.row}，列=${target.column}")
                                        .append('\n')
                                        .append(
                                            "光照：$lux lux" + if (lightOk) "（满足安装要求）" else "（光照过强，不可安装，请寻找光照低于 1000 lux 的位置）"
                                        )
                                        .append('\n')
                                        .append("遮挡：" + if (msg.obstacleFlag == 0) "无（0）" else "有遮挡（1，请移除遮挡物）")
                                    // The report only goes to the debug log; it is built for every
                                    // handled reading and affects neither the screen nor the
                                    // controller.
                                    Log.d(MCP_TAG, report.toString())

                                    // During gyro calibration the controller receives no position
                                    // input, so alignment at that time cannot move its state.
                                    if (!inGyroOrCalibrate) {
                                        autoConfirmController.onSensorUpdate(
                                            aligned,
                                            msg.obstacleFlag != 0,
                                            true,
                                            msg.row,
                                            msg.column
                                        )
                                    }

                                    // ================= 蓝点动画 =================
                                    // 用 px 计算基准格子偏移：dx=(列-目标列)*128，dy=(行-目标行)*128
                                    val dx = ((msg.column - target.column) * 128).toFloat()
                                    // Offsets are whole cells times 128. E.g. column 5 against
                                    // target column 3 gives dx = 256, and the 0.3125 factor turns
                                    // that into an 80 px blob shift.
                                    val dy = ((msg.row - target.row) * 128).toFloat()

                                    // 更新蓝点偏移
                                    viewBlob.visibility = View.VISIBLE
                                    // 128 * 0.3125 = 40（基准格子）
                                    viewBlob.translationX = dx * 0.3125f
                                    viewBlob.translationY = 0.3125f * dy

                                    // 8 向：按角度划分
                                    fun getIndexByDxDy(dx: Float, dy: Float): Int {
                                        // Screen y grows downward, so a positive dy means below,
                                        // and adding 22.5 degrees centres each 45-degree sector on
                                        // its direction. E.g. dx = -128, dy = 128 gives atan2 =
                                        // 135; plus 22.5 is 157.5, and divided by 45 that is 3.5,
                                        // truncated to slot 3 (down-left).
                                        val angle = atan2(dy.toDouble(), dx.toDouble())
                                        val deg = Math.toDegrees(angle) + 22.5
                                        // Adding 360 before the modulo maps the shifted atan2
                                        // range of -157.5..202.5 into 0..360.
                                        val norm = (deg + 360.0) % 360.0
                                        val index = (norm / 45.0).toInt()  // 0=右 1=右下 2=下 3=左下 4=左 5=左上 6=上 7=右上
                                        return index
                                    }
                                    // 先默认全灭
                                    val indicatorStatus = BooleanArray(8) { false }
                                    // 中心范围（±20px）
                                    val nearCenterRange = 20f

                                    // Since dx and dy are multiples of 128, any offset beyond 20
                                    // is at least one whole cell, so all eight lights stay off
                                    // exactly when the reading's row and column equal the
                                    // target's.
                                    if (abs(dx) > nearCenterRange || abs(dy) > nearCenterRange) {
                                        val idxNearest = getIndexByDxDy(dx, dy)
                                        indicatorStatus[idxNearest] = true
                                        // Neighbours wrap around, so slot 0 has neighbours 7 and
                                        // 1.
                                        val idxNeigh1 = (idxNearest + 8 - 1) % 8
                                        val idxNeigh2 = (idxNearest + 1) % 8

                                        // 只有一个方向超出范围：点亮该轴上偏移较大的方向
                                        if (!(abs(dx) > nearCenterRange) || !(abs(dy) > nearCenterRange)) {
                                            // With one axis off, the lit slot is the straight
                                            // direction on that axis, and the neighbour
                                            // assignments below switch the neighbours off; e.g. dx
                                            // = 256, dy = 0 lights only slot 0.
                                            if (abs(dx) > abs(dy)) {
                                                indicatorStatus[if (dx > 0f) 0 else 4] = true
                                            } else {
                                                indicatorStatus[if (dy > 0f) 2 else 6] = true
                                            }
                                        }
                                        // With both axes off, the nearest slot and both its
                                        // neighbours light; e.g. dx = -128, dy = 128 lights slots
                                        // 2, 3 and 4.
                                        indicatorStatus[idxNearest] = true
                                        // 两个方向都超出范围时，相邻两点一起亮
                                        indicatorStatus[idxNeigh1] = abs(dx) > nearCenterRange && abs(dy) > nearCenterRange
                                        indicatorStatus[idxNeigh2] = abs(dx) > nearCenterRange && abs(dy) > nearCenterRange
                                    }
                                    // 圆点：8 个点（槽编号 0~7：0=右, 1=右下, 2=下, 3=左下, 4=左, 5=左上, 6=上, 7=右上）
                                    setPointState(pointTop, indicatorStatus[6])
                                    setPointState(pointTopRight, indicatorStatus[7])
                                    setPointState(pointRight, indicatorStatus[0])
                                    setPointState(pointBottomRight, indicatorStatus[1])
                                    setPointState(pointBottom, indicatorStatus[2])
                                    setPointState(pointBottomLeft, indicatorStatus[3])
                                    setPointState(pointLeft, indicatorStatus[4])
                                    setPointState(pointTopLeft, indicatorStatus[5])
                                    // 中心框颜色
                                    if (aligned != isCenterHighlighted) {
                                        isCenterHighlighted = aligned
                                        viewCenter.background = ContextCompat.getDrawable(
                                            this,
                                            if (aligned) R.drawable.bg_target_in else R.drawable.bg_target_out
                                        )
                                    }

                                    // 更新状态标题
                                    tvHint.text = when (mode) {
                                        // This when is an expression, so a new CalibrationPhase
                                        // value needs a branch here and in the card table below
                                        // before the code compiles.
                                        CalibrationPhase.IDLE -> getString(R.string.calibration_hint_idle)
                                        CalibrationPhase.NOT_DETECTED -> getString(R.string.calibration_hint_not_detected)
                                        CalibrationPhase.TRACKING -> getString(R.string.calibration_hint_tracking)
                                        CalibrationPhase.OBSTRUCTED -> getString(R.string.calibration_hint_obstructed)
                                        CalibrationPhase.OUT_OF_RANGE -> getString(R.string.calibration_hint_out_of_range)
                                        CalibrationPhase.SUCCESS -> getString(R.string.calibration_hint_success)
                                    }
                                    tvLuminanceValue.text = "$lux lux"
                                    tvObstacle.text = "遮挡状态：" + if (msg.obstacleFlag != 0) "有遮挡" else "无"

                                    // 更新环境光检测信息
                                    updateLuminance(lux)

                                    // ======== 信号与提示卡片 ========
                                    val signal = if (!lightOk) {
                                        Triple("较弱", "信号较强，请调整设备角度或环境", StatusTone.WARNING)
                                    } else {
                                        Triple("良好", "信号良好，扫描无遮挡", StatusTone.SUCCESS)
                                    }
                                    // The card text and tone depend only on the mode.
                                    val (cardMessage, cardTone) = when (mode) {
                                        CalibrationPhase.IDLE -> Pair("请保持坐垫及周围无遮挡", StatusTone.INFO)
                                        CalibrationPhase.NOT_DETECTED -> Pair("未扫描到自行车坐垫", StatusTone.WARNING)
                                        CalibrationPhase.TRACKING -> Pair("距离越近，校准越精确", StatusTone.INFO)
                                        CalibrationPhase.OBSTRUCTED -> Pair("请移除遮挡物，确保红外线通畅", StatusTone.DANGER)
                                        CalibrationPhase.OUT_OF_RANGE -> Pair("请将目标移至扫描区域内", StatusTone.INFO)
                                        CalibrationPhase.SUCCESS -> Pair("校准完成，祝您骑行愉快！", StatusTone.SUCCESS)
                                    }
                                    tvObstacle.text = "提示：$cardMessage"
                                    // Each tone maps to a background drawable and a text colour,
                                    // two of them platform colours.
                                    val (backgroundRes, textColorRes) = when (cardTone) {
                                        StatusTone.INFO -> Pair(R.drawable.bg_tip_info, R.color.tip_info_text)
                                        StatusTone.WARNING -> Pair(R.drawable.bg_tip_warning, android.R.color.holo_orange_dark)
                                        StatusTone.SUCCESS -> Pair(R.drawable.bg_tip_success, R.color.tip_success_text)
                                        StatusTone.DANGER -> Pair(R.drawable.bg_tip_danger, android.R.color.holo_red_dark)
                                    }
                                    tvObstacle.setBackgroundResource(backgroundRes)
                                    tvObstacle.setTextColor(ContextCompat.getColor(this, textColorRes))

                                    // 更新定位状态信息
                                    updateDetection(mode)

                                    // 底部提示改为静态文案，提示区域不可点击
                                    btnAction.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_indicator_idle))
                                    // After every handled reading the bottom button shows the idle
                                    // text and stays unclickable, whatever the mode.
                                    btnAction.setTextColor(ContextCompat.getColor(this, R.color.indicator_idle_text))
                                    btnAction.text = getString(R.string.calibration_status_idle)
                                    btnAction.isClickable = false
                                    btnAction.isFocusable = false
                                }

                                // Idle messages and other payloads leave the screen unchanged.
                                BleIdle -> Unit
                                else -> Unit
                            }
                        }

                        is ErrorState -> Toast.makeText(this, message.message, Toast.LENGTH_SHORT).show()
                    }
                }
                // Reconnect overlay: only a visible overlay triggers anything, and a Hidden value
                // is ignored here.
                1 -> {
                    val overlayState = value as BleReconnectOverlayState
                    if (overlayState.phase != DialogVisibility.Hidden) {
                        // After a time-out the overlay is paused instead of the voice state being
                        // reset.
                        if (autoConfirmController.state.value == CalibrationState.TIMED_OUT) {
                            bleReconnectOverlay.markPaused()
                        } else {
                            // Stopping audio and clearing voiceStarted let the middle-position
                            // prompt play again once the overlay hides.
                            releaseMediaPlayer()

                            // 重置语音和回调状态
                            voiceStarted = false
                            lastVoiceState = null
                        }
                    }
                }
                2 -> {
                    // The emitted value is ignored. Each emission starts one run of
                    // runAutoConfirm, which may suspend for up to 15 seconds, and the next
                    // emission is not handled until that run returns.
                    runAutoConfirm()
                }
                else -> {
                    // Each state change is logged together with whether CONNECTED has been seen
                    // before.
                    val connectionState = value as ConnectionState
                    Log.d(
                        MCP_TAG,
                        "BLE state=$connectionState, hasObservedConnectedState=$hasObservedConnectedState"
                    )

                    when (connectionState) {
                        // CONNECTED re-arms the one-time disconnect dialog and marks the gyro as
                        // ready.
                        ConnectionState.CONNECTED -> {
                            hasObservedConnectedState = true
                            disconnectDialogShown = false
                            autoConfirmController.gyroReady = true
                        }

                        else -> {
                            // Any other state, not only DISCONNECTED, clears gyroReady and stable.
                            // Unless the controller is in a confirmation state or suppressed, it
                            // also drops the controller back to CALIBRATING.
                            autoConfirmController.gyroReady = false
                            autoConfirmController.stable = false

                            autoConfirmController._state.value.let { s ->
                                if (s !in CalibrationController.confirmationStates && !autoConfirmController.suppressed) {
                                    autoConfirmController.setState(CalibrationState.CALIBRATING)
                                }
                            }
                            // 陀螺仪卡片重置
                            resetGyroCard()

                            // 蓝牙断开时关闭环境光弹框
                            dismissAmbientLightDialog()

                            // A timed-out or confirming screen keeps its content. Otherwise
                            // dialogs, audio, grid, blob, hints and the bottom button are reset to
                            // idle, with luminance shown as 0.
                            if (autoConfirmController.state.value != CalibrationState.TIMED_OUT) {
                                val controllerState = autoConfirmController.state.value
                                if (controllerState !in setOf(
                                        CalibrationState.READY_FOR_CONFIRMATION,
                                        CalibrationState.CONFIRMING,
                                        CalibrationState.CONFIRMED
                                    )
                                ) {
                                    retryDialog?.takeIf { it.isShowing }?.let { dialog ->
                                        dialog.dismiss()
                                        retryDialog = null
                                    }

                                    releaseMediaPlayer()

                                    voiceStarted = false
                                    lastVoiceState = null

                                    // 清除图形正方形、圆点、蓝色点
                                    calibrationGridView.updateGrid(CalibrationGridRenderState())
                                    resetCalibrationOverlays()
                                    resetBlob()

                                    // 中心框恢复为未对准
                                    isCenterHighlighted = false

                                    // 底部文案区域重置
                                    tvHint.visibility = View.VISIBLE
                                    tvHint.text = getString(R.string.calibration_hint_idle)
                                    tvAutoConfirmStatus.text = ""
                                    tvAutoConfirmStatus.visibility = View.INVISIBLE

                                    layoutInstallPositionDetails.visibility = View.GONE
                                    updateLuminance(0)
                                    updateDetection(CalibrationPhase.IDLE)

                                    btnAction.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_indicator_idle))
                                    btnAction.setTextColor(ContextCompat.getColor(this, R.color.indicator_idle_text))
                                    btnAction.setText(getString(R.string.calibration_status_idle))
                                    btnAction.isClickable = false
                                    btnAction.isFocusable = false

                                    // 连接过后断开：弹出一次断开提示
                                    if (hasObservedConnectedState && connectionState == ConnectionState.DISCONNECTED && !disconnectDialogShown && !isFinishing) {
                                        // The disconnect dialog needs an earlier CONNECTED, a
                                        // state that is exactly DISCONNECTED and no error dialog
                                        // already showing. disconnectDialogShown then limits it to
                                        // one dialog until CONNECTED is seen again.
                                        if ((errorDialog == null || !errorDialog!!.isShowing) && !isFinishing) {
                                            disconnectDialogShown = true
                                            // Controller, audio and gyro card state are cleared
                                            // again at the moment the dialog is created.
                                            autoConfirmController.clearAll()
                                            releaseMediaPlayer()
                                            voiceStarted = false
                                            lastVoiceState = null
                                            resetGyroCard()

                                            // The dialog is kept in errorDialog, whose isShowing
                                            // check above prevents a second one.
                                            errorDialog = DialogFactory.create(
                                                context = this,
                                                titleRes = R.string.dialog_error_title,
                                                msgRes = R.string.dialog_error_message,
                                                btnRes = R.string.dialog_error_btn,
                                                listener = CalibratingAction(this, 1)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 等待设备回复校准结果（最多 15 秒），并按结果推进校准流程
    private suspend fun runAutoConfirm() {
        with(activity) {
            // Does nothing once the activity is finishing or destroyed, so no dialog is opened on
            // a closing window.
            if (isFinishing || isDestroyed) return
            // A controller that already timed out skips the wait and goes straight to the result
            // screen.
            if (autoConfirmController.state.value == CalibrationState.TIMED_OUT) {
                showCalibrationResult()
                return
            }
            // isAutoConfirmBlocked is checked before the wait and, for a failed result, again
            // after it, since up to 15 seconds may pass in between.
            if (isAutoConfirmBlocked()) return

            // The status is the device's installation flag, as its heartbeat last reported it.
            val status = withTimeoutOrNull(15000L) { client.installationFlag.filterNotNull().first() }

            // withTimeoutOrNull returns null when no non-null flag arrives within 15000 ms, and
            // that maps to INTERRUPTED below. suppressed is read after the wait, so its value at
            // reply time decides between RESUME and WAIT_GYRO.
            val suppressed = autoConfirmController.suppressed
            // Flag 0 fails, 1 resumes or waits for the gyro, and 2 completes; any other number is
            // treated like a timeout. E.g. flag 1 with suppressed true gives WAIT_GYRO.
            val result = when (status) {
                null -> CalibrationResult.INTERRUPTED
                0 -> CalibrationResult.FAILED
                1 -> if (suppressed) CalibrationResult.WAIT_GYRO else CalibrationResult.RESUME
                2 -> CalibrationResult.COMPLETE
                else -> CalibrationResult.INTERRUPTED
            }

            when (result) {
                CalibrationResult.FAILED -> {
                    if (isAutoConfirmBlocked()) return
                    val controller = autoConfirmController
                    val confirmationStates = setOf(
                        CalibrationState.READY_FOR_CONFIRMATION,
                        CalibrationState.CONFIRMING,
                        CalibrationState.CONFIRMED
                    )
                    // A controller already in a confirmation state is left as it is. Otherwise it
                    // is cleared and set to READY_FOR_CONFIRMATION with confirmStep 2, which also
                    // makes emit ignore further position readings. The retry dialog is shown in
                    // both cases.
                    if (controller._state.value !in confirmationStates) {
                        controller.clearAll()
                        controller.stable = false
                        controller.confirmStep = 2
                        controller._state.value = CalibrationState.READY_FOR_CONFIRMATION
                    }
                    showRetryDialog()
                }

                CalibrationResult.RESUME -> {
                    // applyState reads the controller state after resumeCalibration, so it shows
                    // whatever state that call left.
                    resumeCalibration()
                    applyState(autoConfirmController.state.value)
                }

                CalibrationResult.WAIT_GYRO -> {
                    // Starts gyro calibration and applies GYRO_CALIBRATING directly instead of
                    // reading it from the controller.
                    startGyroCalibration()
                    applyState(CalibrationState.GYRO_CALIBRATING)
                }

                CalibrationResult.COMPLETE -> {
                    // The controller is told of completion before the result screen is shown.
                    autoConfirmController.onCalibrationCompleted()
                    showCalibrationResult()
                }

                // An interrupted run only shows a long toast; the controller state and dialogs
                // stay as they were.
                CalibrationResult.INTERRUPTED -> Toast.makeText(
                    this,
                    "未获取设备校准状态，校准已中断，请重新连接后继续",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

}
