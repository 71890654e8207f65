package app.ride6

/** Whether a bottom sheet or drawer is open. */
enum class DrawerValue {
    Expanded,
    Collapsed,
}

typealias RideSheetMode = DrawerValue
