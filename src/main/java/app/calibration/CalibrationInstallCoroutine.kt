/*
 * Prepares and starts an installation calibration from CalibratingActivity. Inside runCatching it
 * checks permission, Bluetooth and the saved device, rewrites the flow configuration with the
 * current countdown, and starts or restarts the coordinator. The device is the block's result, so
 * on success a recovery entry is recorded with its name and address, and any thrown error becomes
 * a toast.
 */
package app.calibration

import android.widget.Toast
import app.bluetooth.requestBleEnablement
import app.ride2.CalibrationAction
import app.ride3.RideFlowConfiguration
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType

// 安装校准：校验权限与连接后保存流程配置并启动校准，成功后记录恢复信息，失败时提示
suspend fun CalibratingActivity.installCalibration(install: Boolean) {
    runCatching {
        val permissionOk = blePermissionRequester.ensureBlePermission()
        if (permissionOk.not()) {
            throw IllegalStateException(getString(R.string.permission_required))
        }
        if (client.isBluetoothEnabled().not()) {
            requestBleEnablement()
            // This return leaves installCalibration itself, so neither the recovery record nor the
            // toast happens when Bluetooth is off.
            return
        }
        val device = deviceStore.loadDevice()
            ?: throw IllegalArgumentException("未找到已连接的骑行设备")
        val deviceKey = device.name.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("未找到已连接的骑行设备")
        // Only the countdown is replaced. The stored dataFormat is kept, and with no stored
        // configuration it starts at 0.
        val current = deviceStore.loadFlowConfig(deviceKey)
            ?: RideFlowConfiguration(countdownSeconds, 0)
        val flowConfig = RideFlowConfiguration(countdownSeconds, current.dataFormat)
        deviceStore.saveFlowConfig(deviceKey, flowConfig)
        if (install) {
            // 初次安装
            heartbeatCalibrationFlowCoordinator.restartCalibration(CalibrationAction.INSTALL)
        } else {
            heartbeatCalibrationFlowCoordinator.startCalibration(CalibrationAction.INSTALL)
        }
        device
    }
        .onSuccess { device ->
            calibrationRecoveryStore.markStarted(
                CalibrationRecoveryType.INSTALLATION,
                countdownSeconds,
                device.name,
                device.address
            )
        }
        .onFailure { error ->
            Toast.makeText(
                this,
                error.message ?: getString(R.string.status_error),
                Toast.LENGTH_SHORT
            ).show()
        }
}
