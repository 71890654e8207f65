/*
 * Registers horizontal drag handling on a pointer input scope. Drag start, drag end and each
 * horizontal move go to three callback objects that share one float cell, so a value stored by one
 * is seen by the others. The constructor arguments reach only the drag-end callback.
 */
package app.ride6

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import app.ble.debug.ScanAction
import app.ride2.CalibrationContentLambda
import app.route.DispatchFunction
import kotlin.jvm.internal.Ref

class RideStartFlow( // 指针手势处理容器
    private val gateRepository: SwipeAxis, // 交给分发回调使用
    private val calibrationState: PageSwitchSwipeSpec, // 交给分发回调使用
    private val onReady: () -> Unit, // 交给分发回调使用
) {
    suspend fun PointerInputScope.run() { // 在指针输入作用域内注册手势回调
        val startResult = Ref.FloatRef() // 三个回调共用的状态
        val scanAction = DispatchFunction(startResult, 16)
        val dispatch = ScanAction(gateRepository, startResult, calibrationState, onReady, 2)
        val calibrationContent = CalibrationContentLambda(startResult, 8)
        // The positional arguments are onDragStart and onDragEnd, and onDragCancel keeps its
        // default.
        detectHorizontalDragGestures({ scanAction(it) }, dispatch, onHorizontalDrag = { change, amount -> calibrationContent(change, amount) }) // 挂起直到手势检测结束
    } // run 函数结束
} // 容器结束
