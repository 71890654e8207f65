package app.ride2

import android.util.Log

internal class ForegroundReconnectAction(private val owner: RideBleHeartbeat) {

    /**
     * reconnectAfterLogin always runs; a user disconnect only keeps the stopping and
     * reconnectResumed flags untouched.
     */
    suspend operator fun invoke() {
        if (owner.bleClient.userDisconnected) {
            Log.d("RideBleHeartbeat", "foreground resume keeps user disconnect; skip auto reconnect")
        } else {
            owner.bleClient.stopping = false
            owner.bleClient.reconnectResumed = true
            Log.d("RideBleHeartbeat", "auto reconnect resumed from foreground")
        }
        owner.reconnectAfterLogin()
    }
}
