package scooter.link

/**
 * Carries RideData entries; nothing here prevents an empty list.
 */
data class PendingOrders(val rideOrders: List<RideData>) : BleMessage
