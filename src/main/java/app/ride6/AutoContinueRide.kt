/*
 * Resumes the active ride session; success logs the state and clears the device error, while
 * failure logs diagnostics and shows a retry message.
 */
package app.ride6

internal suspend fun RideViewModel.autoContinueRide() {
    activeRideSession.resumeRide()
        .onSuccess {
            flowLogger.log("姿态校准 | 自动继续骑行成功 | 当前会话状态=${activeRideSession.rideActivityFlow.value}")
            onDeviceStateChanged(error = null)
        }.onFailure { throwable ->
            val reason = throwable.message ?: throwable::class.java.simpleName.ifBlank { "未知原因" }
            val throwableType = throwable::class.java.name
            val bleState = activeRideSession.connectionStateProvider.value
            val rideState = activeRideSession.rideActivityFlow.value
            flowLogger.log("姿态校准 | 自动继续骑行失败 | 原因=$reason | 异常类型=$throwableType | 蓝牙状态=$bleState | 当前会话状态=$rideState")
            onDeviceStateChanged(error = "自动继续骑行失败：$reason，请点击继续骑行重试")
        }
}
