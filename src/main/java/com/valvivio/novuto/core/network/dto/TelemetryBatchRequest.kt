/*
 * Serializable telemetry batch in which rideId may be omitted, while deviceSn, dataType and the
 * raw JSON points are required.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TelemetryBatchRequest(
    val rideId: String? = null,
    val deviceSn: String,
    val dataType: String,
    val points: List<JsonObject>,
)
