package app.map

/** Map layers the overlay manager can switch. */
enum class TabState {
    TILT_3D,
    BUILDINGS_3D,
    TRAFFIC,
}
