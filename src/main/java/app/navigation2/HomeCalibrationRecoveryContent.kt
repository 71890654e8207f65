@file:JvmName("HomeCalibrationRecoveryContent")

package app.navigation2

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType
import app.dialog.alertDialog as AppAlertDialog

@Composable
fun CalibrationRecoveryPrompt(
    uiState: HomeCalibrationRecoveryUiState,
    title: () -> Unit,
    content: () -> Unit,
) {
    // Without a record this composable emits nothing.
    val record = uiState.record ?: return
    // While ending, a spinner that back press and outside taps cannot close replaces the prompt,
    // so neither choice can be repeated.
    if (uiState.ending) {
        AppAlertDialog(
            title = "未结束校准",
            message = "正在结束上次校准，请稍候…",
            onDismissRequest = {},
            content = { CircularProgressIndicator() },
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        )
        return
    }
    // A stored error replaces the question text but keeps both buttons, so the user can retry or
    // continue.
    val message = uiState.error
        ?: "检测到上次${if (record.type == CalibrationRecoveryType.POSTURE) "姿态" else "安装位置"}校准尚未结束，是否继续？"
    // onDismiss does nothing and outside taps are off, so only a button closes it: confirm runs
    // title, cancel runs content.
    AppAlertDialog(
        title = "未结束校准",
        message = message,
        onDismissRequest = {},
        confirmText = "继续校准",
        dismissText = "结束校准",
        onConfirm = title,
        onDismiss = content,
        dismissOnClickOutside = false,
    )
}
