/*
 * Identifies one flash telemetry row by its three primary-key columns.
 */
package com.valvivio.novuto.core.data.telemetry

data class DeviceFlashTelemetryKey(
    val deviceSn: String,
    val deviceRideOrder: Int,
    val timestamp: Long,
)
