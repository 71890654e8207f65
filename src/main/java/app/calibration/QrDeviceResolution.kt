/*
 * Bundles a device lookup's outcome: the decision is always required, while code, device info and
 * message may each be null.
 */
package app.calibration

import com.valvivio.novuto.core.network.dto.DeviceInfoResponse

data class QrDeviceResolution(
    val isSuccess: Boolean,
    val code: Int?,
    val device: DeviceInfoResponse?,
    val decision: CalibrationAction,
    val message: String?
)
