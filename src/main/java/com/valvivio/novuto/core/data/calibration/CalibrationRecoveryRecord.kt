/*
 * Snapshot of one in-progress calibration, built by CalibrationRecoveryStore.current from stored
 * preferences.
 */
package com.valvivio.novuto.core.data.calibration

data class CalibrationRecoveryRecord(
    val type: CalibrationRecoveryType,
    val vehicleType: Int?,
    val startedAtMs: Long,
    val deviceSn: String?,
    val deviceAddress: String?,
)
