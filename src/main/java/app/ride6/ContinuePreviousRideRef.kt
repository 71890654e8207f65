/*
 * Exposes continuePreviousRide as a no-argument function reference, built again on each read.
 */
package app.ride6

internal val RideViewModel.continuePreviousRideRef: () -> Unit
    get() = this::continuePreviousRide
