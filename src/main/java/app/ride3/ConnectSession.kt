/*
 * Suspends until handleSessionEvent accepts a service event for the device, then returns that
 * event.
 */
package app.ride3

import ble.BaseBleService
import kotlinx.coroutines.flow.first

internal suspend fun BleHeartbeatManager.connectSession(service: BaseBleService, device: RideDevice) =
    service.events.first { event -> handleSessionEvent(event, device) }
