package app.calibration

import androidx.recyclerview.widget.DiffUtil
import app.ride3.RideDevice
import kotlinx.coroutines.CompletableDeferred

/**
 * Rows are the same device when the addresses match, and unchanged when the whole item is equal.
 */
class DeviceDiffCallback : DiffUtil.ItemCallback<BleDeviceItem>() {
    override fun areItemsTheSame(oldItem: BleDeviceItem, newItem: BleDeviceItem): Boolean =
        oldItem.device.address == newItem.device.address

    override fun areContentsTheSame(oldItem: BleDeviceItem, newItem: BleDeviceItem): Boolean =
        oldItem == newItem

    companion object {
        /** Guards [pendingDevice]. */
        @JvmField
        val lock = Any()

        /** The waiting device selection: completed with the bound device, or null when abandoned. */
        @JvmField
        var pendingDevice: CompletableDeferred<RideDevice?>? = null
    }
}
