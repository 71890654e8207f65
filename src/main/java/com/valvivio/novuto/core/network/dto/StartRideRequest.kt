/*
 * Ride-start payload that requires sessionKey and devices, while routeKind, routeId and bikeType
 * default to null when unset.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class StartRideRequest(
    val sessionKey: String,
    val devices: List<RideDeviceRequest>,
    val routeKind: String? = null,
    val routeId: Long? = null,
    val bikeType: Int? = null,
)
