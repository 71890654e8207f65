package app.calibration

import app.ride3.BleHeartbeatManager
import com.valvivio.novuto.ble.ConnectionTypeActivity
import t4.m

class ConnectionTypeStateCollector(private val activity: ConnectionTypeActivity) {


    suspend operator fun invoke(): Any? {
        val manager = activity.client as BleHeartbeatManager
        // Same lookup as ConnectionTypeStateLoader, but passes a FlashCommand instead of
        // BleDriver.
        return manager.connectionStateFlow.m(
            FlashCommand(
                2,
                null
            )
        )
    }
}
