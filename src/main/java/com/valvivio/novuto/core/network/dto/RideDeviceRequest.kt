/*
 * Serializable body carrying a device's deviceSn, type and name, all required strings.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RideDeviceRequest(
    val deviceSn: String,
    val deviceType: String,
    val deviceName: String
)
