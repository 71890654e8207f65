package app.navigation

import app.map.LatLngPoint

/**
 * What the embedded ride navigator reports on its event channel (RideNavigator.speechChannel):
 * route results, guidance, navigation fixes, progress and the end of navigation.
 */
sealed interface NavEvent

/** AMap recalculated the route because the rider left it or traffic changed. */
object RerouteEvent : NavEvent

/** AMap reports that the rider reached the destination. */
object ArriveEvent : NavEvent

/** RideNavigator.stopNavigation ended an active navigation. */
object NavigationStopped : NavEvent

typealias RideResetEvent = NavigationStopped

/** Route progress from AMap's navi info: total path length and the distance still to ride, in metres. */
data class RouteProgressEvent(val pathLength: Int, val remain: Int) : NavEvent

/** A point of a calculated route line, WGS-84. */
typealias RoutePoint = LatLngPoint

/** The route handed to the free-ride screen (nav route free_ride) is a RouteRideRequest. */
typealias RideRoute = RouteRideRequest

typealias NavigationTarget = RouteRideRequest
