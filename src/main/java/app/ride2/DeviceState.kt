package app.ride2

/**
 * 骑行会话状态。The ride session moves IDLE → STARTING → ACTIVE ⇄ PAUSED → FINISHING →
 * FINISHED_PENDING_SYNC (finish queued in the outbox) → FINISHED (server confirmed).
 */
enum class DeviceState {
    IDLE,
    STARTING,
    ACTIVE,
    PAUSED,
    FINISHING,
    FINISHED_PENDING_SYNC,
    FINISHED,
}

/** The session controller's name for the same state. */
typealias RideState2 = DeviceState
