package app.ride.posture

/** A ride with the device cannot start yet; the message tells the rider what to do first. */
class RideStartRejectedException(message: String) : IllegalStateException(message)
