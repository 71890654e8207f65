package app.calibration

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.ride3.ConnectionState
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ScanBleActivity
import kotlinx.coroutines.launch

/**
 * 收集蓝牙客户端的连接状态变化。
 */
class BleStateCollector(
    private val activity: ScanBleActivity,
) {
    suspend fun run() {
        val previousStateRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        // Suspends while collecting, with one previous-state reference shared across all
        // emissions.
        activity.client.connectionState.collect { state -> onState(state, previousStateRef) }
    }

    private fun onState(state: ConnectionState, previous: kotlin.jvm.internal.Ref.ObjectRef<Any?>) {
        if (activity.devicesByAddress.isNotEmpty()) {
            val updatedDevices = activity.devicesByAddress.values.map { vm ->
                val nextState = when {
                    // Only the last connected device shows CONNECTED; the device being connected
                    // shows CONNECTING while the client connects or reconnects; every other row
                    // shows DISCONNECTED.
                    vm.device.address == activity.lastDeviceAddress && state == ConnectionState.CONNECTED -> ConnectionState.CONNECTED
                    vm.device.address == activity.connectingAddress -> if (state == ConnectionState.CONNECTING || state == ConnectionState.RECONNECTING) ConnectionState.CONNECTING else ConnectionState.DISCONNECTED
                    else -> ConnectionState.DISCONNECTED
                }
                vm.copy(connectionState = nextState)
            }
            updatedDevices.forEach { activity.devicesByAddress[it.device.address] = it }
            activity.adapter.submitList(updatedDevices)
        }
        when (state) {
            ConnectionState.DISCONNECTED -> {
                // Only a drop straight from CONNECTING or RECONNECTING while an address is pending
                // counts as a lost connection, which resets every row.
                val oldState = previous.element
                if ((oldState == ConnectionState.CONNECTING || oldState == ConnectionState.RECONNECTING) && activity.connectingAddress != null) {
                    activity.connectingAddress = null
                    Toast.makeText(activity, R.string.msg_connection_lost, Toast.LENGTH_SHORT).show()
                    val updatedDevices = activity.devicesByAddress.values.map { vm -> vm.copy(connectionState = ConnectionState.DISCONNECTED) }
                    updatedDevices.forEach { activity.devicesByAddress[it.device.address] = it }
                    activity.adapter.submitList(updatedDevices)
                }
            }
            ConnectionState.CONNECTED -> {
                val targetAddress = activity.connectingAddress
                if (targetAddress != null) {
                    activity.lastDeviceAddress = targetAddress
                    activity.connectingAddress = null
                    // Scanning stops once a pending connection succeeds.
                    activity.scanJob?.cancel()
                    activity.tvStatus.text = activity.getString(R.string.scan_status_connected)
                    activity.tvHint.visibility = View.GONE
                    Toast.makeText(activity, R.string.msg_connected, Toast.LENGTH_SHORT).show()
                    activity.devicesByAddress[targetAddress]?.let { vm ->
                        // bleEnabled is set before launching, so the bind starts at most once.
                        if (!activity.bleEnabled) {
                            activity.bleEnabled = true
                            activity.lifecycleScope.launch { activity.connectToDevice(vm.device) }
                        }
                    }
                }
            }
            else -> {}
        }
        // Stored last, so the next emission compares against this one.
        previous.element = state
    }
}
