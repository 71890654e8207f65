package app.ride3

/**
 * What the heartbeat client is doing with the device Flash: nothing, a status query, or a
 * transfer of stored ride data.
 */
enum class HeartbeatMode {
    IDLE,
    QUERY,
    TRANSFER,
}
