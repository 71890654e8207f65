package app.ride6

/**
 * What GO does with the route card's phase: a route whose planning failed is planned again
 * (Reference), a ready one is ridden (DriveBy).
 */
object RouteRideMode {
    val Reference: GpsState = GpsState.FAILED
    val DriveBy: GpsState = GpsState.READY
}
