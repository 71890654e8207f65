/*
 * Stops if the vehicle setup check returns true; otherwise awaits calibration and starts.
 */
package app.ride6

import kotlinx.coroutines.CoroutineScope

suspend fun DeviceConnectCheckCoroutine(
    viewModel: RideViewModel,
    scope: CoroutineScope
) {
    if (viewModel.checkVehicleSetup("接入骑行设备")) {
        return
    }
    viewModel.awaitCalibrationAndStart()
}
