package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Body of rideApi.uploadTrackPoints: the ride's queued ride points, each the free-form JSON stored
 * in the telemetry outbox.
 */
@Serializable
data class UploadTrackPointsRequest(
    val points: List<JsonObject>,
)
