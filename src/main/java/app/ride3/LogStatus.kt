package app.ride3

/**
 * Outcome column of a connection log line; [value] is the text written to the log.
 */
enum class LogStatus(val value: String) {
    STARTED("开始"),
    SUCCESS("成功"),
    FAILED("失败"),
    DISCONNECTED("已断开"),
    INFO("信息"),
}
