package app.map

/** Marker style of a route endpoint mode, or null when the mode has no endpoint marker. */
fun RouteEndpointMarkerStyle.Companion.styleFor(mode: MapMode): RouteEndpointMarkerStyle? = ModeStyles.styleFor(mode)
