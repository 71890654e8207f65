package app.ride6

import app.navigation2.NavHostLambda
import app.ride.ui.ActionDispatcher
import app.ride2.RouteLambda

class RideStartSequence( // 指针手势处理容器
    private val sessionState: RideScreenSession, // 交给结束回调使用
    private val onAbort: () -> Unit, // 交给结束回调使用
    private val onStart: (Float) -> Unit, // 交给结束与取消回调使用
) { // 类体开始。
    /**
     * Suspends until gesture detection ends.
     */
    suspend fun O0.I_2.run() { // 在指针输入作用域内注册四个手势回调。
        val calibration = kotlin.jvm.internal.u_2() // 回调共用的状态。
        val settings = kotlin.jvm.internal.u_2() // 回调共用的状态。
        val data = kotlin.jvm.internal.u_2() // 回调共用的状态。
        val passed = kotlin.jvm.internal.w() // 回调共用的状态。
        // The four callbacks share the calibration, settings, data and passed objects, and onStart
        // goes to both settingsLabel and start.
        val check = NavHostLambda(calibration, settings, data, passed, 2)
        val settingsLabel = LocationPermissionAction2(passed, calibration, settings, data, sessionState, onAbort, onStart, 1)
        val start = ActionDispatcher(12, onStart, data)
        val countdown = RouteLambda(5, settings, data)
        U.M_2.d(this, check, settingsLabel, start, countdown) // 挂起直到手势检测结束。
    } // run 函数结束。
} // 容器类结束。
