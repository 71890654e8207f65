/*
 * Exposes onLocation as a LocationSample callback reference.
 */
package app.ride6

import app.map.LocationSample

internal val RideViewModel.locationSampleHandler: (LocationSample) -> Unit
    get() = this::onLocation
