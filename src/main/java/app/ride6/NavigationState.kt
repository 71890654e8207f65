package app.ride6

/** Phase of route guidance on the riding screen. */
enum class NavigationState {
    LOCATING,
    PREPARING,
    READY,
    NAVIGATING_TO_ROUTE_START,
    STARTING,
    GUIDING,
    COMPLETED,
    FAILED,
}

/** The route-ride mode is the guidance phase. */
typealias GpsState = NavigationState
