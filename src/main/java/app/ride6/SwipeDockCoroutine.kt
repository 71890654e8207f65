/*
 * Tracks one pointer from first touch to release and writes the control's dock side, position,
 * swipe progress and feedback flags into the passed Compose states. After an 8-unit slop it picks
 * an action once: a horizontal swipe when docked at the bottom, or a free move otherwise. Release
 * decides the outcome: a tap, a swipe that may call onSwipeExit, or a snap that picks the dock
 * side and position.
 */
package app.ride6

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

// Handles one gesture on the ride control: a tap, a horizontal swipe while docked at the bottom,
// or a drag that moves the control and snaps it to the nearest edge on release.
suspend fun AwaitPointerEventScope.SwipeDockCoroutine(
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
    // requireUnconsumed = false lets a touch already consumed by a child still start this gesture;
    // consuming it keeps others from reacting.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var totalDrag = Offset.Zero
    // Seeds the free position from where the thumb sits in the bottom bar, so a later move starts
    // under the finger. E.g. height 800, info area 100 and bottom padding 20 give a bar top of
    // 680; dock 64 and control 48 then give y = 8 + 616 = 624.
    if (selectedDock.value == DockSide.Bottom) {
        dockOffsetX.floatValue = swipeProgress.floatValue + (startPadding + thumbOffset)
        val barTop = containerHeight - infoAreaHeight - bottomPadding
        dockOffsetY.floatValue = (dockSize - controlSize) / 2.0f + (barTop - dockSize)
    }

    var swipeAction: SwipeAction? = null
    var isDragging = false
    while (true) {
        val pointerEvent = awaitPointerEvent(PointerEventPass.Main)
        val change = pointerEvent.changes.firstOrNull { it.id == down.id }
        // A missing change for the original pointer or a lifted finger ends the gesture; every
        // exit path clears the three feedback flags.
        if (change == null || !change.pressed) {
            activeSwipeAction.value = null
            longPressState.value = false
            overBottomDock.value = false
            // No drag past the slop counts as a tap, and onSwipeEnter fires only when swipe is
            // enabled and the control is not.
            if (!isDragging) {
                swipeProgress.floatValue = 0.0f
                if (enableSwipe && !enableControl) {
                    onSwipeEnter()
                }
            } else if (swipeAction == SwipeAction.SwipeEnd) {
                val currentOffset = swipeProgress.floatValue
                // Exit needs 85% of the threshold, e.g. 170 of 200; a threshold of zero or less
                // never exits.
                if (dockSwipeExitThreshold > 0.0f &&
                    currentOffset >= dockSwipeExitThreshold * 0.85f
                ) {
                    onSwipeExit()
                }

                swipeProgress.floatValue = 0.0f
            } else if (swipeAction == SwipeAction.Move) {
                // Snaps by the control's center: within dockBottomThreshold of the bottom it docks
                // at the bottom keeping its x, otherwise it goes to the nearest of left, right or
                // top.
                val halfSize = controlSize / 2.0f
                val centerX = dockOffsetX.floatValue + halfSize
                val centerY = dockOffsetY.floatValue + halfSize
                // The maxima are floored at the paddings so a container smaller than the control
                // still gives a usable range.
                val maxX = (containerWidth - controlSize - edgePadding).coerceAtLeast(edgePadding)
                val maxY = (containerHeight - controlSize - edgePadding).coerceAtLeast(topPadding)
                val result =
                    if (centerY >= containerHeight - dockBottomThreshold) {
                        RideControlSnap(
                            DockSide.Bottom,
                            centerX - halfSize,
                            maxY
                        )
                    } else {
                        val distanceRight = containerWidth - centerX
                        val distanceTop = centerY - topPadding
                        // Distance to the top is floored at zero, and ties go to left, then right.
                        // E.g. width 400, center (100, 300), top padding 40: right is 300 and top
                        // is 260, so left wins.
                        val side =
                            if (centerX <= distanceRight && centerX <= distanceTop.coerceAtLeast(0.0f)) {
                                DockSide.Left
                            } else if (distanceRight <= distanceTop.coerceAtLeast(0.0f)) {
                                DockSide.Right
                            } else {
                                DockSide.Top
                            }
                        when (side) {
                            DockSide.Left ->
                                RideControlSnap(
                                    side,
                                    edgePadding,
                                    (centerY - halfSize).coerceIn(topPadding, maxY)
                                )

                            DockSide.Right ->
                                RideControlSnap(
                                    side,
                                    maxX,
                                    (centerY - halfSize).coerceIn(topPadding, maxY)
                                )

                            DockSide.Top ->
                                RideControlSnap(
                                    side,
                                    (centerX - halfSize).coerceIn(edgePadding, maxX),
                                    topPadding
                                )

                            DockSide.Bottom ->
                                RideControlSnap(
                                    side,
                                    maxX,
                                    maxY
                                )
                        }
                    }
                selectedDock.value = result.dock
                dockOffsetX.floatValue = result.x
                dockOffsetY.floatValue = result.y
                swipeProgress.floatValue = 0.0f
            } else {
                swipeProgress.floatValue = 0.0f
            }
            return
        }

        // delta is movement since the previous event; totalDrag sums it for the slop and direction
        // tests.
        val delta = change.positionChange()
        if (delta != Offset.Zero) {
            totalDrag += delta
            change.consume()

            // Dragging turns on once and stays on for the rest of the gesture.
            if (!isDragging && totalDrag.getDistance() > 8.0f) {
                isDragging = true
            }

            // The action is chosen once. At the bottom dock, a mostly upward drag stays undecided
            // until it reaches swipeEnterThreshold and is re-tested on later events using the
            // running total; e.g. threshold 40: (5, -30) waits, (6, -45) becomes Move.
            if (isDragging && swipeAction == null) {
                val settledDock = selectedDock.value
                val horizontalDelta = totalDrag.x
                val verticalDelta = totalDrag.y
                swipeAction =
                    if (settledDock != DockSide.Bottom) {
                        SwipeAction.Move
                    } else if (abs(horizontalDelta) >= abs(verticalDelta)) {
                        SwipeAction.SwipeEnd
                    } else if (verticalDelta <= -swipeEnterThreshold) {
                        SwipeAction.Move
                    } else {
                        null
                    }
                if (swipeAction != null) {
                    activeSwipeAction.value = swipeAction
                    // Only a swipe raises longPressState.
                    if (swipeAction == SwipeAction.SwipeEnd) {
                        longPressState.value = true
                    }
                }
            }

            // Only per-event deltas are applied, so movement before the action was chosen does not
            // shift the control.
            when (swipeAction) {
                SwipeAction.Move -> {
                    dockOffsetX.floatValue =
                        (delta.x + dockOffsetX.floatValue).coerceIn(
                            0.0f,
                            (containerWidth - controlSize).coerceAtLeast(0.0f)
                        )
                    dockOffsetY.floatValue =
                        (delta.y + dockOffsetY.floatValue).coerceIn(
                            0.0f,
                            (containerHeight - controlSize).coerceAtLeast(0.0f)
                        )
                    // Uses the same center test as the bottom snap, so this flag predicts whether
                    // release will dock at the bottom.
                    overBottomDock.value =
                        controlSize / 2.0f + dockOffsetY.floatValue >=
                        containerHeight - dockBottomThreshold
                }

                // Progress is kept between zero and the exit threshold.
                SwipeAction.SwipeEnd ->
                    swipeProgress.floatValue =
                        (delta.x + swipeProgress.floatValue).coerceIn(
                            0.0f,
                            dockSwipeExitThreshold
                        )

                null -> Unit
            }
        }
    }
}
