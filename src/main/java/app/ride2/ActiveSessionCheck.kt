/*
 * Reports whether the DAO's current session has a status in PendingOrdersSync.activeRideStates; a
 * missing session or status gives false.
 */
package app.ride2

import com.valvivio.novuto.core.data.telemetry.TelemetryDao

class ActiveSessionCheck(val dao: TelemetryDao) {
    suspend operator fun invoke(): Boolean {
        val session = dao.currentSession() ?: return false
        val status = session.status ?: return false
        return status in PendingOrdersSync.activeRideStates
    }
}
