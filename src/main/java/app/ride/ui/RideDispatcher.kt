package app.ride.ui

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.calibration.BleDeviceItem
import app.ota.OtaUpgradeManager
import app.ride2.ForegroundReconnectAction
import app.ride2.RideHeartbeat
import app.ride2.TelemetrySyncManager
import app.ride3.ConnectionState
import app.ride3.RideDevice
import com.valvivio.novuto.BindPhoneActivity
import com.valvivio.novuto.ForgotPasswordActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ScanBleActivity
import com.valvivio.novuto.core.data.auth.AuthSessionRoute
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/**
 * Collector of a flow for its owner; [kind] picks which:
 * 1, the HomeFlash sync ([TelemetrySyncManager]) on the link's states: each time the device
 * connects, one Flash round runs;
 * 2, the heartbeat ([RideHeartbeat], CombinedFlowCollectionAction) on whether the user is signed in
 * to the main screen: signed in, the heartbeat is on and the saved device is reconnected; signed
 * out after being signed in (or from a session stored at the start), it is off and auto reconnect
 * is disabled;
 * 5 and 6, the error messages of [BindPhoneActivity] and [ForgotPasswordActivity]: each is shown
 * once, then cleared;
 * 8, the devices a scan of [ScanBleActivity] finds;
 * 9, the link's states for [OtaUpgradeManager]: leaving CONNECTED clears the failed upgrade.
 */
class RideDispatcher(private val owner: Any, private val kind: Int) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            2 -> {
                val heartbeat = owner as RideHeartbeat
                // Only a sign-out after a sign-in disables it (the app's start signed out does not).
                // A session stored at the start that can't enter waits: renewed, it keeps the
                // device; removed (the refresh failed, or a sign-out), it disables it too.
                val wasEnabled = heartbeat.heartbeatEnabled
                heartbeat.heartbeatEnabled = value as Boolean
                if (value) {
                    // Renewed or signed in with the app in the foreground, whose start found the
                    // heartbeat off, the link is resumed as on a return to the app.
                    if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        ForegroundReconnectAction(heartbeat)()
                    } else {
                        heartbeat.reconnectAfterLogin()
                    }
                } else if (wasEnabled || heartbeat.session.first() != null &&
                    heartbeat.session.first { it == null || heartbeat.router.route(it, heartbeat.clock()) is AuthSessionRoute.Main } == null
                ) {
                    heartbeat.disableAutoReconnect()
                }
            }
            5 -> {
                val activity = owner as BindPhoneActivity
                if (value != null) {
                    Toast.makeText(activity, value as String, Toast.LENGTH_SHORT).show()
                    activity.viewModel.errorState.value = null
                }
            }
            6 -> {
                val activity = owner as ForgotPasswordActivity
                if (value != null) {
                    Toast.makeText(activity, value as String, Toast.LENGTH_SHORT).show()
                    activity.viewModel.errorState.value = null
                }
            }
            8 -> {
                val activity = owner as ScanBleActivity
                val device = value as RideDevice
                // A device seen again keeps its row; a new one is listed as not connected.
                if (!activity.devicesByAddress.containsKey(device.address)) {
                    activity.devicesByAddress[device.address] = BleDeviceItem(device, ConnectionState.DISCONNECTED)
                    activity.adapter.submitList(activity.devicesByAddress.values.toList())
                    activity.tvStatus.text = activity.getString(R.string.scan_status_found)
                }
            }
            9 -> {
                val state = value as ConnectionState
                // A new connection clears the failure of the previous attempt
                if (state != ConnectionState.CONNECTED) {
                    (owner as OtaUpgradeManager).upgradeFailed = false
                }
            }
            else -> handleState(value as ConnectionState)
        }
    }

    suspend fun handleState(state: ConnectionState) {
        if (state == ConnectionState.CONNECTED) {
            (owner as TelemetrySyncManager).onConnected()
        }
    }
}
