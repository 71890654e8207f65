package app.status

import android.bluetooth.BluetoothManager
import android.content.Context

/** Reads whether the phone's Bluetooth is on (DispatchLambda kind 11 pairs it with location). */
class DeviceStatusChecker(val context: Context) {
    fun isAvailable(): Boolean =
        context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
}
