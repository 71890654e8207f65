/*
 * Takes the first session emitted by the auth data store and returns its userId, or null when that
 * session is null.
 */
package app.calibration

import com.valvivio.novuto.ble.ScanBleActivity
import kotlinx.coroutines.flow.first

class SessionUserIdTask(private val activity: ScanBleActivity) {
    suspend fun run(): Long? {
        val session = activity.authDataStore.getSession().first()
        return session?.userId
    }
}
