package app.ride6

import app.ble.debug.ScanAction
import app.ride2.CalibrationContentLambda
import app.route.DispatchFunction

class RideStartFlow( // 指针手势处理容器
    private val gateRepository: RideStartGateRepository, // 交给分发回调使用
    private val calibrationState: RideScreenSession, // 交给分发回调使用
    private val onReady: () -> Unit, // 交给分发回调使用
) {
    /**
     * Suspends until gesture detection ends. scanAction, calibrationContent and dispatch all
     * receive the same startResult.
     */
    suspend fun O0.I_2.run() { // 在指针输入作用域内注册手势回调
        val startResult = kotlin.jvm.internal.u_2() // 三个回调共用的状态
        val scanAction = ScanAction(startResult, 16)
        val dispatch = DispatchFunction(gateRepository, startResult, calibrationState, onReady, 2)
        val calibrationContent = CalibrationContentLambda(startResult, 8)
        U.T_2.e(this, U.J_2(scanAction, calibrationContent, dispatch, U.I_2.b, null)) // 挂起直到手势检测结束
    } // run 函数结束
} // 容器结束
