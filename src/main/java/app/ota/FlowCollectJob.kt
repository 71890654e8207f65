package app.ota

import app.ride3.ConnectionState
import bluetooth2.RideBleManager

class FlowCollectJob(private val owner: OtaUpgradeManager) {
    /**
     * Throws ClassCastException if the connection is not a RideBleManager.
     */
    suspend fun run() {
        (owner.connection as RideBleManager).connectionStateFlow
            .collect { state ->
                // A new connection clears the failure of the previous attempt
                if (state != ConnectionState.CONNECTED) {
                    owner.upgradeFailed = false
                }
            }
    }
}
