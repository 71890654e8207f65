package app.session

import androidx.compose.runtime.Composable
import app.dialog.alertDialog

// The riding screen's dialogs that its state raises (FreeRideUiState's flags).

/** The login session could not be renewed; confirming tries again. */
@Composable
fun SessionExpiredDialog(onConfirm: () -> Unit) {
    alertDialog(
        title = "登录已过期",
        message = "登录状态已失效，骑行记录暂未同步。请确认后重新验证登录。",
        onDismissRequest = {},
        confirmText = "确定",
        onConfirm = onConfirm,
        dismissOnClickOutside = false,
    )
}

/** The bound device is to be set up before it rides along; confirming opens the setup. */
@Composable
fun SetupRequiredDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    alertDialog(
        title = "需要完成车辆设置",
        message = "骑行设备还未设置车型，请先完成车辆设置再接入设备骑行。",
        onDismissRequest = onDismiss,
        confirmText = "去设置",
        dismissText = "取消",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

/** The posture calibration choice before a ride: calibrate now, or skip and ride. */
@Composable
fun RideOptionsDialog(onPrimary: () -> Unit, onSecondary: () -> Unit, onDismiss: () -> Unit) {
    alertDialog(
        title = "姿态校准",
        message = "开始骑行前是否进行姿态校准？5秒内未选择将跳过校准直接开始骑行。",
        onDismissRequest = onDismiss,
        confirmText = "进行校准",
        dismissText = "跳过并开始",
        onConfirm = onPrimary,
        onDismiss = onSecondary,
    )
}

/** The posture calibration has succeeded. */
@Composable
fun RideInfoDialog(onDismiss: () -> Unit) {
    alertDialog(
        title = "姿态校准完成",
        message = "姿态校准已完成，骑行将按新的姿态记录。",
        onDismissRequest = onDismiss,
        confirmText = "知道了",
        onConfirm = onDismiss,
    )
}

/** The posture calibration needs the ride device connected. */
@Composable
fun RideNoticeDialog(onDismiss: () -> Unit) {
    alertDialog(
        title = "设备未连接",
        message = "姿态校准需要先连接骑行设备，请连接设备后重试。",
        onDismissRequest = onDismiss,
        confirmText = "知道了",
        onConfirm = onDismiss,
    )
}
