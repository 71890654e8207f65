/*
 * Starts the pending-orders loop only when a connection-state update equals CONNECTED; other
 * states do nothing.
 */
package app.ride2

import app.ride3.ConnectionState

class ConnectedStateAction(private val owner: PendingOrdersSync) : suspend (ConnectionState) -> Unit {
    override suspend fun invoke(value: ConnectionState) {
        if (value == ConnectionState.CONNECTED) {
            owner.syncWhileConnected()
        }
    }
}
