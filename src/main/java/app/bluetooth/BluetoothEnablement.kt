package app.bluetooth

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent

/**
 * Asks the system to turn Bluetooth on (the system dialog). Callers hold the Bluetooth permissions
 * before they call this.
 */
@SuppressLint("MissingPermission")
fun Activity.requestBleEnablement() {
    startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
}

/**
 * Prompts the user to turn Bluetooth on, through the same system request.
 */
fun Activity.promptEnableBluetooth() = requestBleEnablement()
