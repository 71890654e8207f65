package com.valvivio.novuto.core.ble.service

import android.app.Service
import android.util.Log
import app.ride3.RideDevice
import kotlinx.coroutines.CancellationException

/**
 * CONNECT: asks the BLE client to connect to the device from the intent extras. A failure is
 * logged; the service stays in the foreground either way.
 */
internal suspend fun connectDevice(service: RideBleForegroundService, address: String, name: String) {
    try {
        service.rideBleManager.connectDevice(RideDevice(address, name))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("RideBleService", "connect failed address=$address", e)
    }
}

/**
 * STOP and RELEASE both leave the foreground and stop the service. The BLE link itself is left to
 * the client, so a connected device stays connected.
 */
internal fun handleStopOrRelease(action: String, service: RideBleForegroundService) {
    Log.d("RideBleService", "stopping service action=$action")
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    service.stopSelf()
}
