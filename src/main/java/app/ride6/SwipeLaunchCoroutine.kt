/*
 * Runs the one-gesture dock handler for every gesture on this pointer input, forwarding all
 * parameters unchanged. The state objects outlive each gesture, so dock side and position carry
 * over from one gesture to the next.
 */
package app.ride6

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.SwipeLaunchCoroutine(
    startPadding: Float,
    thumbOffset: Float,
    containerHeight: Float,
    infoAreaHeight: Float,
    bottomPadding: Float,
    dockSize: Float,
    controlSize: Float,
    swipeEnterThreshold: Float,
    containerWidth: Float,
    dockBottomThreshold: Float,
    dockSwipeExitThreshold: Float,
    enableSwipe: Boolean,
    enableControl: Boolean,
    onSwipeEnter: () -> Unit,
    onSwipeExit: () -> Unit,
    edgePadding: Float,
    topPadding: Float,
    selectedDock: MutableState<DockSide>,
    swipeProgress: MutableFloatState,
    dockOffsetX: MutableFloatState,
    dockOffsetY: MutableFloatState,
    activeSwipeAction: MutableState<SwipeAction?>,
    longPressState: MutableState<Boolean>,
    overBottomDock: MutableState<Boolean>,
) {
    // awaitEachGesture restarts the block after each gesture ends and waits for all pointers to
    // lift before the next, so a gesture cut short does not leak into the next one.
    awaitEachGesture {
        // Arguments are positional and must keep the callee's parameter order; several adjacent
        // Float and state parameters share types, so a swap would still compile.
        SwipeDockCoroutine(
            startPadding,
            thumbOffset,
            containerHeight,
            infoAreaHeight,
            bottomPadding,
            dockSize,
            controlSize,
            swipeEnterThreshold,
            containerWidth,
            dockBottomThreshold,
            dockSwipeExitThreshold,
            enableSwipe,
            enableControl,
            onSwipeEnter,
            onSwipeExit,
            edgePadding,
            topPadding,
            selectedDock,
            swipeProgress,
            dockOffsetX,
            dockOffsetY,
            activeSwipeAction,
            longPressState,
            overBottomDock
        )
    }
}
