package app.ride3

/**
 * Kind of connection step a log line is about; [tag] is the text written to the log.
 */
enum class ConnectionAction(val tag: String) {
    CONNECT("连接"),
    RECONNECT("重连"),
    DISCONNECT("断开"),
    SCAN("扫描"),
    QR_SCAN("扫码"),
    FRAME("指令"),
}
