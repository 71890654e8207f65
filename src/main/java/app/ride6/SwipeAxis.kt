package app.ride6

/** The two pages of the riding screen: the ride map and the riding data. */
enum class SwipeAxis(val title: String) {
    RIDE("骑行"),
    DATA("数据"),
}

typealias TrackView = SwipeAxis

typealias RidePage = SwipeAxis
