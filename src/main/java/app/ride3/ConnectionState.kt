package app.ride3

/**
 * Link state of the ride device, shared by the transport, the heartbeat client and the screens.
 * The order is the one DeviceAdapter's rows follow (connected 1, connecting 2).
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTED,
    CONNECTING,
    RECONNECTING,
}
