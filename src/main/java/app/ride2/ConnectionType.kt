/*
 * FeedbackPlayer requests RIDE before a prompt and releases it once the prompt is finished.
 */
package app.ride2

/** 语音播报通道：骑行提示音与校准语音互斥占用同一个输出。 */
enum class ConnectionType {
    RIDE,
    CALIBRATION,
}
