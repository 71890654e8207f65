package app.calibration

import com.valvivio.novuto.ble.ConnectionTypeActivity
import t4.l

class ConnectionSessionUserIdLoader(private val activity: ConnectionTypeActivity) {

    suspend fun load(): Long? {
        val authDataStore = activity.authDataStore
        val sessionFlow = authDataStore.getSession()
        val session = sessionFlow.l()
        // A null session gives a null user id, not an error.
        val userId = session?.userId
        return userId
    }
}
