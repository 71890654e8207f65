/*
 * Bundles one combined emission of ride metrics, connection state, session state and free-ride
 * statistics for the dashboard.
 */
package app.ride5

import app.ride2.DeviceState
import app.ride3.ConnectionState
import app.ride6.FreeRideSnapshot
import app.ride5.RideMetricsSnapshot

data class MetricsUiInput(
    val metrics: RideMetricsSnapshot,
    val connectionState: ConnectionState,
    val sessionState: DeviceState,
    val navStats: FreeRideSnapshot
)
