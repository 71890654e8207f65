/*
 * Forwards every OTA upgrade result to the bridge as a JSON event, suspending while the results
 * flow keeps emitting.
 */
package app.ble.calibration

import app.ota.OtaUpgradeManager
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler

suspend fun RideBleBridgeHandler.`collectStateChanges`(otaUpgradeManager: OtaUpgradeManager): Any? =
    otaUpgradeManager.results.collect { result ->
        bridge.emitJson(JSON_OTA_UPGRADE_EVENT, result.toJsonElement())
    }
