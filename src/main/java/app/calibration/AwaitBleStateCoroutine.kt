package app.calibration

import app.ride3.ConnectionState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

// 等待首个满足条件的蓝牙连接状态并返回
suspend fun awaitBleState(sharedFlow: StateFlow<ConnectionState>)
        = sharedFlow.filter { it == ConnectionState.CONNECTED }.first()
