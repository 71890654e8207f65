package app.ride3

/**
 * Why a disconnect was requested: [source] names the screen or flow for the connection log, and
 * [userInitiated] blocks automatic reconnects until the user connects again.
 */
enum class ConnectionTrigger(val source: String, val userInitiated: Boolean) {
    QR_BIND_FAILURE("扫码绑定失败", false),
    SCAN_PREPARATION("扫描准备", false),
    DEVICE_BIND_CHOICE("设备绑定选择", true),
    CONNECTION_TIMEOUT("连接超时", false),
    DEVICE_DETAIL_BUTTON("设备详情页", true),
    LOGOUT("退出登录", true),
    RIDE_RECONNECT_CANCEL("骑行取消重连", true),
}
