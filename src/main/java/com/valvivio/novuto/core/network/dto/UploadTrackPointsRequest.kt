package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Track points of one ride, each free-form JSON like [TelemetryBatchRequest.points].
 */
@Serializable
data class UploadTrackPointsRequest(
    val points: List<JsonObject>,
)
