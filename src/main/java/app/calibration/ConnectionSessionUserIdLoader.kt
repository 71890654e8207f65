/*
 * Suspends for the first session emitted by the auth data store and returns its user id, or null
 * when that session is null.
 */
package app.calibration

import com.valvivio.novuto.ble.ConnectionTypeActivity
import kotlinx.coroutines.flow.first

class ConnectionSessionUserIdLoader(private val activity: ConnectionTypeActivity) {

    suspend fun load(): Long? {
        val authDataStore = activity.authDataStore
        val sessionFlow = authDataStore.getSession()
        val session = sessionFlow.first()
        val userId = session?.userId
        return userId
    }
}
