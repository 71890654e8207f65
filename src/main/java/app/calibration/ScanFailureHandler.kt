/*
 * Connects to one device; on any failure except cancellation it logs the failure, clears the
 * connecting address, shows the error and resets every listed device to DISCONNECTED.
 */
package app.calibration

import android.widget.Toast
import app.ride3.ConnectionAction
import app.ride3.ConnectionState
import app.ride3.LogStatus
import app.ride3.RideDevice
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ScanBleActivity
import kotlin.coroutines.cancellation.CancellationException

class ScanFailureHandler(
    private val activity: ScanBleActivity,
    /** 当前尝试连接的设备。 */
    private val device: RideDevice
) {
    suspend fun run() {
        runCatching {
            activity.client.connectDevice(device)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            activity.connectionLogger.log(
                "扫描设备页",
                ConnectionAction.CONNECT,
                LogStatus.FAILED,
                throwable.message
            )
            activity.connectingAddress = null
            // Falls back to the common retry string when the exception has no message.
            val error = throwable.message ?: activity.getString(R.string.common_retry)
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
            // 将列表中的状态还原为未连接
            val updated = activity.devicesByAddress.values.map { item ->
                item.copy(connectionState = ConnectionState.DISCONNECTED)
            }
            // Writing each copy back by address keeps the map in step with the list given to the
            // adapter.
            updated.forEach { item ->
                activity.devicesByAddress[item.device.address] = item
            }
            activity.adapter.submitList(updated)
        }
    }
}
