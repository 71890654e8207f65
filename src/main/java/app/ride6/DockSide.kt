package app.ride6

/** Screen edge the ride control panel is docked to. */
enum class DockSide {
    Top,
    Bottom,
    Left,
    Right,
}
