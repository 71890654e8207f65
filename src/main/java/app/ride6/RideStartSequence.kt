/*
 * Registers free-direction drag handling on a pointer input scope, with separate callbacks for
 * drag start, end, cancel and each move. Three float cells and one long cell are created once per
 * run call and kept across every gesture it detects. The callbacks exchange values through these
 * cells.
 */
package app.ride6

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import app.navigation2.NavHostLambda
import app.ride.ui.ActionDispatcher
import app.ride2.RouteLambda
import kotlin.jvm.internal.Ref

class RideStartSequence( // 指针手势处理容器
    private val sessionState: SwipeConfig, // 交给结束回调使用
    private val onAbort: () -> Unit, // 交给结束回调使用
    private val onStart: (Float) -> Unit, // 交给结束与取消回调使用
) { // 类体开始。
    suspend fun PointerInputScope.run() { // 在指针输入作用域内注册四个手势回调。
        val calibration = Ref.FloatRef() // 回调共用的状态。
        val settings = Ref.FloatRef() // 回调共用的状态。
        val data = Ref.FloatRef() // 回调共用的状态。
        val passed = Ref.LongRef() // 回调共用的状态。
        val check = NavHostLambda(calibration, settings, data, passed, 2)
        val settingsLabel = LocationPermissionAction2(passed, calibration, settings, data, sessionState, onAbort, onStart, 1)
        val start = ActionDispatcher(12, onStart, data)
        val countdown = RouteLambda(5, settings, data)
        // The positional order is onDragStart, onDragEnd, onDragCancel, then onDrag. Only the end
        // callback gets all four cells plus every constructor value.
        detectDragGestures({ check(it) }, settingsLabel, { start() }, { change, amount -> countdown(change, amount) }) // 挂起直到手势检测结束。
    } // run 函数结束。
} // 容器类结束。
