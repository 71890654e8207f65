package scooter.link

/**
 * Carries the ride order numbers; nothing here prevents an empty list.
 */
data class PendingOrders(val rideOrders: List<Int>) : BleMessage
