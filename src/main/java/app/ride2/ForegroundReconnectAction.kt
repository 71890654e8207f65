/*
 * On return to the foreground, re-arms auto reconnect by clearing stopping and setting armed,
 * unless the user disconnected manually.
 */
package app.ride2

import android.util.Log
import app.ride3.BleHeartbeatManager

internal class ForegroundReconnectAction(private val owner: RideBleHeartbeat) {

    suspend operator fun invoke() {
        if (owner.bleClient.userDisconnected) {
            Log.d("RideBleHeartbeat", "foreground resume keeps user disconnect; skip auto reconnect")
        } else {
            (owner.bleClient as BleHeartbeatManager).stopping = false
            (owner.bleClient as BleHeartbeatManager).armed = true
            Log.d("RideBleHeartbeat", "auto reconnect resumed from foreground")
        }
        // Runs in both branches; a manual disconnect skips only the re-arming.
        owner.reconnectAfterLogin()
    }
}
