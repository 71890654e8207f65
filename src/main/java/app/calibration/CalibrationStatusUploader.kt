/*
 * Reports to the server that the stored device has finished calibration, sending the calibrated
 * mount flag and the vehicle type from the device's stored flow config.
 */
package app.calibration

import app.api.CalibrationApi
import app.ride3.BleClient
import app.ride3.DeviceStore
import com.valvivio.novuto.core.network.dto.DeviceInfoUpdateRequest

class CalibrationStatusUploader(
    bleClient: BleClient,
    private val deviceStore: DeviceStore,
    private val deviceApi: CalibrationApi
) {
    /** 标记设备已完成校准，失败时抛出异常。 */
    suspend fun uploadCalibrationStatus() {
        // A missing device or a blank name stops the upload before any network call with
        // IllegalArgumentException.
        val deviceCode = deviceStore.loadDevice()?.name?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("No connected device is available for calibration status upload")
        // May be null, in which case bikeType is sent as null.
        val currentProgress = deviceStore.loadFlowConfig(deviceCode)
        
        val response = deviceApi.updateDeviceInfo(
            sn = deviceCode,
            request = DeviceInfoUpdateRequest(
                mountFlag = CALIBRATED_STATUS,
                bikeType = currentProgress?.vehicleType
            )
        )
        // A non-success response becomes IllegalStateException, such as "code=500, busy", or just
        // "code=500" when msg is null.
        check(response.isSuccess) {
            "Calibration status upload failed: code=${response.code}${response.msg?.let { ", $it" } ?: ""}"
        }
    }

    companion object {
        private const val CALIBRATED_STATUS = 2
    }
}
