package app.ride6

/** Gesture on the docked ride control: dragging it, or a swipe that ended. */
enum class DragMode {
    Move,
    SwipeEnd,
}

typealias SwipeAction = DragMode

typealias DragPhase = DragMode
