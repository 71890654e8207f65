/*
 * Suspends until the connection state flow first matches NotConnectedPredicate and later
 * ConnectedPredicate, then returns true; both matches must happen, in that order.
 */
package app.ota

import app.ride3.ConnectionState
import bluetooth2.RideBleManager
import kotlinx.coroutines.flow.first

class CheckStateCoroutine(private val owner: OtaUpgradeManager) {
    suspend operator fun invoke(): Boolean {
        (owner.connection as RideBleManager).connectionStateFlow.first(NotConnectedPredicate(2, null) as suspend (ConnectionState) -> Boolean)
        (owner.connection as RideBleManager).connectionStateFlow.first(ConnectedPredicate(2, null) as suspend (ConnectionState) -> Boolean)
        return true
    }
}
