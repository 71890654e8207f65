/*
 * Tracks whether the Bluetooth adapter is on as a StateFlow. The broadcast receiver writes each
 * reported adapter state into the private MutableStateFlow, and readers observe the read-only view
 * of it.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the Bluetooth adapter is on. The owner registers [receiver] for
 * BluetoothAdapter.ACTION_STATE_CHANGED once, guarded by [started], after seeding
 * [enabledState] from [adapter].
 */
class BluetoothEnabledMonitor(context: Context) {
    /**
     * The application context keeps the monitor from holding on to an activity.
     */
    val context: Context = context.applicationContext
    /**
     * Null when the device has no BluetoothManager; the flow then stays at its seed.
     */
    val adapter: BluetoothAdapter? = this.context.getSystemService(BluetoothManager::class.java)?.adapter
    val started = AtomicBoolean(false)
    /**
     * Starts at false, so the flow reads "off" until it is seeded or a broadcast arrives.
     */
    val enabledState = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = enabledState.asStateFlow()

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            // A missing extra reads as ERROR and so counts as off.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            // Only STATE_ON gives true; the turning-on, turning-off and off states all give false.
            enabledState.value = state == BluetoothAdapter.STATE_ON
        }
    }
}
