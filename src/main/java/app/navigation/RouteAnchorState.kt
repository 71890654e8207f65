package app.navigation

/** Turn shown with a guidance instruction; TurnInstruction picks its arrow by the declaration position. */
enum class RouteAnchorState {
    STRAIGHT,
    LEFT,
    RIGHT,
    LEFT_FRONT,
    RIGHT_FRONT,
    LEFT_BACK,
    RIGHT_BACK,
    NONE,
    U_TURN,
    ROUNDABOUT,
}

typealias TurnDirection = RouteAnchorState

typealias Maneuver = RouteAnchorState
