/*
 * Request body pairing a required device string with a list of pending integer orders.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DevicePendingOrdersSyncRequest(
    val deviceSn: String,
    val pendingDeviceRideOrders: List<Int>,
)
