/*
 * Logging hooks around the MTU request that initialize enqueues. One entry is written when the
 * request starts and one when it fails, each going to both Logcat and the manager's event sink.
 */
package bluetooth2

import android.bluetooth.BluetoothDevice
import android.util.Log
import app.ride3.ConnectionAction
import app.ride3.LogStatus
import no.nordicsemi.android.ble.callback.BeforeCallback
import no.nordicsemi.android.ble.callback.FailCallback

internal class MtuCallback(
    private val manager: RideBleManager,
) : FailCallback, BeforeCallback {
    override fun onRequestFailed(device: BluetoothDevice, status: Int) {
        // The logged payload figures are the MTU minus 3: 247 gives 244, and 23 gives 20.
        val message = "MTU 协商失败 status=$status，回退默认 MTU=23, payload=20"
        Log.w("NordicRideBle", message)
        manager.logger.log("系统连接层", ConnectionAction.CONNECT, LogStatus.FAILED, message)
    }

    override fun onRequestStarted(device: BluetoothDevice) {
        val message = "MTU 协商请求=247, 预期 payload=244"
        Log.i("NordicRideBle", message)
        manager.logger.log("系统连接层", ConnectionAction.CONNECT, LogStatus.STARTED, message)
    }
}
