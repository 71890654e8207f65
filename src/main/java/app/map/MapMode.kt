package app.map

/** Kind of point marker on the map; ModeStyles.styleFor reads the ordinal. */
enum class MapMode {
    ROUTE_START,
    ROUTE_WAYPOINT,
    PARKING_SPOT,
    MARKER,
    /** No marker style (the default of a point without one). */
    NONE,
}
