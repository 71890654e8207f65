/*
 * Five constants: NONE, plus start and stop actions for installation and posture.
 */
package app.ride2

/** 下发给设备的校准动作；NONE 表示当前没有待执行的动作。 */
enum class CalibrationAction {
    NONE,
    INSTALL,
    POSTURE,
    STOP_INSTALLATION,
    STOP_POSTURE,
}
