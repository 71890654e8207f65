/*
 * Publishes the negotiated MTU to the manager's mtuFlow and logs it with its usable payload size.
 */
package bluetooth2

import android.bluetooth.BluetoothDevice
import android.util.Log
import app.ride3.ConnectionAction
import app.ride3.LogStatus
import no.nordicsemi.android.ble.callback.MtuCallback

internal class MtuSuccessHandler(
    private val manager: RideBleManager,
) : MtuCallback {
    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        manager.mutableMtu.value = mtu
        // Payload is the MTU minus 3, floored at 0: 247 gives 244, and 2 gives 0.
        val payloadSize = (mtu - 3).coerceAtLeast(0)
        val message = "MTU 协商成功=$mtu, payload=$payloadSize"
        Log.i("NordicRideBle", message)
        manager.logger.log("系统连接层", ConnectionAction.CONNECT, LogStatus.SUCCESS, message)
    }
}
