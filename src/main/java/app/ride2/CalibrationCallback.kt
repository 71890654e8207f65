/*
 * Turns callback arguments into work on a RideSessionController: a location sample is handed to
 * its ride scope, and a device serial is answered with a flow configuration.
 */
package app.ride2

import app.map.GeoPoint
import app.ride3.RideFlowConfiguration
import kotlinx.coroutines.launch

// kind 0 handles a location sample; any other kind builds the flow configuration for a device serial.
internal class CalibrationCallback(
    private val owner: RideSessionController,
    private val kind: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> { val point = p1 as GeoPoint; owner.rideScope.launch { owner.onLocationUpdate(point) }; Unit }
        else -> {
            val deviceSn = p1 as String
            val saved = owner.deviceStore.loadFlowConfig(deviceSn)
                ?: RideFlowConfiguration.defaultConfiguration
            // The vehicle type comes from the owner and the data format from the serial's saved
            // configuration. If either is absent, the default configuration supplies it.
            RideFlowConfiguration(
                owner.vehicleType ?: RideFlowConfiguration.defaultConfiguration.vehicleType,
                saved.dataFormat
            )
        }
    }
}
