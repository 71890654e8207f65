/*
 * Handles clicks on the calibration screen, with the action code fixed when the listener is built:
 * 0 closes the activity, 1 starts calibration, and any other value shows the error-code help
 * dialog. Starting calibration reads the current BLE state from the activity's client and opens
 * CalibratingActivity only when it is CONNECTED. Otherwise it shows a single dialog whose confirm
 * button unbinds the device and starts a new scan. All the state it touches, such as the dialogs
 * and the stored vehicle type, lives on the CalibrationActivity.
 */
package app.calibration

import android.app.AlertDialog
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import app.ride3.RideFlowConfiguration
import app.ui.util.ComposeViewUtils
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.ble.CalibrationActivity

class CalibrationClickListener(
    private val activity: CalibrationActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // 退出
            0 -> activity.finish()
            // 开始校准
            1 -> {
                // Nothing happens when stepIndex holds no value; that value is what is passed on
                // as the vehicle type.
                activity.stepIndex.value?.let { vehicleType ->
                    val svm = activity.bleClient as BleHeartbeatManager
                    // The state is read once at click time, so a connection that arrives later
                    // needs another click.
                    val connectionState = svm.connectionStateFlow.value
                    if (connectionState == ConnectionState.CONNECTED) {
                        val intent = Intent(activity, CalibratingActivity::class.java)
                            .putExtra("calibration_vehicle_type", vehicleType)
                        // 跳转校准中页面
                        activity.startCalibrationLauncher.launch(intent)
                    } else {
                        Log.w("CalibrationEntry", "Ignored start calibration because BLE state is $connectionState")
                        // The check isShowing != true also covers a null dialog, so the first
                        // click shows it and repeated clicks keep the one already on screen.
                        if (activity.calibrationDialog?.isShowing != true) {
                            activity.calibrationDialog = ComposeViewUtils.showAgreementDialog(
                                activity,
                                R.string.lbt_cl_not_bind_title,
                                R.string.lbt_cl_not_bind_tips,
                                R.string.lbt_cl_not_bind_left_btn,
                                R.string.lbt_cl_not_bind_right_btn,
                                R.drawable.image_nocb,
                                { result ->
                                    if (result) {
                                        // stepIndex is read again inside the callback, so the
                                        // value saved is the one current when the user confirms.
                                        activity.stepIndex.value?.let { oldVehicleType ->
                                            // 保存当前车辆类型
                                            activity.oldVehicleType = oldVehicleType

                                            // 清空界面样式
                                            activity.setupDeviceShowList(null)

                                            // The teardown runs in this order: the BLE session is
                                            // reset, the saved device is cleared and the flow
                                            // configuration replaced, the flow is stopped as an
                                            // unbind, and only then does a new scan start.
                                            activity.bleClient.resetSession()
                                            // 清除本地保存的连接设备
                                            activity.sessionHolder.clearDevice()
                                            // 清除本地保存的流程配置
                                            activity.sessionHolder.saveFlowConfig(deviceId = "", RideFlowConfiguration.defaultConfiguration)

                                            activity.stopFlow(CloseFlowType.DIS_BIND_DEVICE)

                                            // 开始新的扫描
                                            activity.startScan()
                                        }
                                    }
                                    return@showAgreementDialog true
                                },
                                null
                            )
                        }
                    }
                }
            }
            // 错误说明
            else -> {
                // Only one error dialog is kept; a click while it is showing does nothing.
                if (activity.errorDialog?.isShowing == true) return // 如果已经显示则返回
                val dialogView = activity.layoutInflater.inflate(R.layout.layout_popup_error_zn, null)
                CalibrationActivity.bindRow(dialogView, R.id.lay_01, "01", R.string.lbt_cl_error_01, R.string.lbt_cl_error_01_h)
                CalibrationActivity.bindRow(dialogView, R.id.lay_02, "02", R.string.lbt_cl_error_02, R.string.lbt_cl_error_02_h)
                CalibrationActivity.bindRow(dialogView, R.id.lay_03, "03", R.string.lbt_cl_error_03, R.string.lbt_cl_error_03_h)
                CalibrationActivity.bindRow(dialogView, R.id.lay_04, "04", R.string.lbt_cl_error_04, R.string.lbt_cl_error_04_h)
                CalibrationActivity.bindRow(dialogView, R.id.lay_05, "05", R.string.lbt_cl_error_05, R.string.lbt_cl_error_05_h)

                val dialog = AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create()

                val dismiss = {
                    dialog.dismiss()
                }

                dialogView.findViewById<View>(R.id.btnIKnown).setOnClickListener { dismiss() }
                dialogView.findViewById<View>(R.id.btnClose).setOnClickListener { dismiss() }

                dialog.show()
                dialog.window?.apply {
                    setBackgroundDrawableResource(android.R.color.transparent)
                    setDimAmount(0.45f)
                    // The width is 92% of the screen, e.g. 1080 px gives 993 px after truncation;
                    // the height follows the content.
                    setLayout((activity.resources.displayMetrics.widthPixels * 0.92f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                activity.errorDialog = dialog
            }
        }
    }
}
