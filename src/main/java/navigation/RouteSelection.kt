package navigation

import app.map.LatLngPoint

/** Where a rider off the route joins it again: the point of the route's line picked for it. */
data class RouteSelection(val line: LatLngPoint)
