/*
 * Serializable start-ride result whose fields all default to null, so decoding still succeeds when
 * any key is absent.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class StartRideResponse(
    val rideId: Long? = null,
    val telemetryRideId: String? = null,
    val deviceRideOrder: Int? = null,
    val rideStatus: String? = null,
    val startedAt: String? = null,
    val routeKind: String? = null,
    val routeId: Long? = null,
    val bikeType: Int? = null,
)
