package app.ride6

/** Page a horizontal swipe switches to. */
enum class SwipeTarget {
    TO_NAV,
    TO_DATA,
}
