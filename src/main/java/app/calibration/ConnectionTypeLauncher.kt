/*
 * Acts as a function object whose action depends on kind: kind 0 returns a DeviceRepository built
 * on the activity's deviceApi with a user-id loader, and other kinds run the BLE permission check
 * in the activity's lifecycle scope.
 */
package app.calibration

import com.valvivio.novuto.ble.ConnectionTypeActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Kind 0 creates the device connector; any other kind starts connecting once.
 */
class ConnectionTypeLauncher(
    private val activity: ConnectionTypeActivity,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        if (kind == 0) {
            return DeviceRepository(activity.deviceApi) {
                ConnectionSessionUserIdLoader(activity).load()
            }
        }
        // The connecting flag is set before launching, so repeated invocations do not start a
        // second permission check.
        if (!activity.connecting) {
            activity.connecting = true
            activity.lifecycleScope.launch {
                ConnectionTypeBlePermissionCheck(activity)()
            }
        }
        return Unit
    }
}
