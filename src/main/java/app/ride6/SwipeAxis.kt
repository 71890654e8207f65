package app.ride6

/** The two pages of the riding screen: the ride map and the riding data. */
enum class SwipeAxis {
    RIDE,
    DATA,
}

typealias TrackView = SwipeAxis

typealias RidePage = SwipeAxis
