package ble

import com.valvivio.novuto.MainActivity

/** The home screen found the ride device's link down: the stored device is reconnected, if it may be. */
fun handleBleNotConnected(activity: MainActivity) {
    activity.bleClient.reconnectIfNeeded()
}
