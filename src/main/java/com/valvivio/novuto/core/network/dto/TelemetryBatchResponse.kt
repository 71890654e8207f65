/*
 * Serializable reply to a telemetry batch: the accepted count, plus an optional message id that
 * defaults to null.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryBatchResponse(
    val acceptedCount: Int,
    val messageId: String? = null,
)
