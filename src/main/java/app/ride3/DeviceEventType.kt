package app.ride3

/**
 * Direction of a logged device frame; [label] is the event text of the log line.
 */
enum class DeviceEventType(val label: String) {
    APP_SEND("APP发送"),
    DEVICE_REPLY("设备回包"),
}
