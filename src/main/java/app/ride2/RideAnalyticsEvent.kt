package app.ride2

/** 骑行设备连接事件，用于语音提示。 */
enum class RideAnalyticsEvent {
    DISCONNECTED,
    RECONNECTED,
    RECONNECT_FAILED,
}
