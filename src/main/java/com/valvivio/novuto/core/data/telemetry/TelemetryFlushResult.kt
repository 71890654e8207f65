/*
 * Holds the outcome of a telemetry flush, including its failure details.
 */
package com.valvivio.novuto.core.data.telemetry

data class TelemetryFlushResult(
    val allAccepted: Boolean,
    val retainedFailureCount: Int,
    val lastFailureDetail: String? = null,
)
