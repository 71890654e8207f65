/*
 * Emits one Unit into the controller's event flow, which buffers one extra value.
 */
package app.ride2

internal class EmitStateJob(
    private val controller: BleReconnectController
) {
    suspend fun run() {
        controller._events.emit(Unit)
    }
}
