/*
 * Bundles one queued location sample with its session state, transition epoch and pending result.
 */
package app.ride2

import app.map.GeoPoint
import kotlinx.coroutines.CompletableDeferred

data class QueuedLocation(
    val sample: GeoPoint,
    val completion: CompletableDeferred<LocationSampleResult>,
    val transitionEpoch: Long,
    val sessionState: DeviceState,
)
