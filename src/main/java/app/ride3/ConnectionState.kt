package app.ride3

/**
 * Link state of the ride device, shared by the transport, the heartbeat client and the screens.
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
}
