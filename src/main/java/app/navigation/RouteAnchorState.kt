package app.navigation

/** Turn shown with a guidance instruction. */
enum class RouteAnchorState {
    NONE,
    STRAIGHT,
    LEFT,
    RIGHT,
    LEFT_FRONT,
    RIGHT_FRONT,
    LEFT_BACK,
    RIGHT_BACK,
    U_TURN,
    ROUNDABOUT,
}

typealias TurnDirection = RouteAnchorState

typealias Maneuver = RouteAnchorState
