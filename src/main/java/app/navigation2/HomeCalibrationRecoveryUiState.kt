/*
 * Holds the calibration prompt state: the pending record, an ending flag and an error text.
 */
package app.navigation2

import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryRecord

data class HomeCalibrationRecoveryUiState(
    val record: CalibrationRecoveryRecord? = null,
    val ending: Boolean = false,
    val error: String? = null,
)
