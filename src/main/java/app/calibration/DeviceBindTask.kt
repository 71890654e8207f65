/*
 * Binds the chosen device through the repository and acts on the outcome. On success it completes
 * the pending device guarded by DeviceDiffCallback.lock, opens MainActivity on a route to the
 * device page that requests auto calibration, and finishes this screen. On failure it disconnects
 * without being cancellable, marks every listed device disconnected, refreshes the adapter and
 * status text, and shows the returned message or a fixed fallback.
 */
package app.calibration

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.ride3.ConnectionState
import app.ride3.ConnectionTrigger
import app.ride3.RideDevice
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.ble.ScanBleActivity
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DeviceBindTask(private val activity: ScanBleActivity, private val device: RideDevice) {
    suspend fun run(): kotlin.Unit {
        val connectResult = activity.deviceRepository
            .bindDevice(device.name, "bluetooth", null, device.address)
        // Cleared before either branch runs, so it ends up false whether the bind succeeded or
        // failed.
        activity.bleEnabled = false
        // The result is mapped to UploadResult only to choose a branch: success gives COMPLETE and
        // anything else gives DISCONNECT_AND_STAY.
        when (if (connectResult.isSuccess) UploadResult.COMPLETE else UploadResult.DISCONNECT_AND_STAY) {
            UploadResult.COMPLETE -> {
                synchronized(DeviceDiffCallback.lock) {
                    // When no device is pending, nothing is completed.
                    DeviceDiffCallback.pendingDevice?.complete(device)
                }
                // The serial just bound is URI-encoded so it stays a single path segment.
                // autoCalibrate=1 travels as a query flag.
                val intent: Intent = Intent().putExtra(
                    "h5_hash_route",
                    "/device/" + Uri.encode(device.name) + "?autoCalibrate=1"
                )
                intent.setClass(activity, MainActivity::class.java)
                intent.setFlags(603979776)
                activity.startActivity(intent)
                activity.finish()
            }

            UploadResult.DISCONNECT_AND_STAY -> {
                // A failed disconnect does not keep the list from being reset
                // (leaving the screen cancels the bind: the link is let go all the same).
                withContext(NonCancellable) { runCatching {
                    activity.client.disconnectDevice(ConnectionTrigger.DEVICE_BIND_CHOICE)
                } }
                activity.lastDeviceAddress = null
                // Every stored item, not only the one being bound, is copied as DISCONNECTED and
                // written back under its address, so the map and the adapter list agree.
                val updated: List<BleDeviceItem> = activity.devicesByAddress.values.map {
                    it.copy(connectionState = ConnectionState.DISCONNECTED)
                }

                for (item in updated) {
                    activity.devicesByAddress.put(item.device.address, item)
                }

                activity.adapter.submitList(updated)
                activity.tvStatus.setText(activity.getString(2131689546))
                // A null, empty or whitespace-only message falls back to the fixed text.
                val message: String = connectResult.message?.takeIf { !it.isBlank() }
                    ?: "设备绑定失败，请稍后重试"
                Toast.makeText(activity, message, 0).show()
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }
}
