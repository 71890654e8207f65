/*
 * Click handler that logs a connect attempt for one device. It then starts the ride foreground
 * service with a CONNECT action, passing the device address and name as extras.
 */
package app.ble.debug

import android.content.Context
import android.content.Intent
import app.ride3.RideDevice
import com.valvivio.novuto.core.ble.service.RideBleForegroundService

internal class ConnectDeviceAction(
    private val viewModel: BleDebugViewModel,
    private val device: RideDevice,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.addLog("Connecting ${device.name} (${device.address})")
        val intent = Intent(context, RideBleForegroundService::class.java)
            .setAction("com.valvivio.novuto.core.ble.action.CONNECT")
            .putExtra("device_address", device.address)
            .putExtra("device_name", device.name)
        context.startForegroundService(intent)
    }
}
