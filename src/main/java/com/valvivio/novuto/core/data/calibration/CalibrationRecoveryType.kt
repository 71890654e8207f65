/*
 * Calibration flows a recovery marker can describe; the store persists them by constant name.
 */
package com.valvivio.novuto.core.data.calibration

enum class CalibrationRecoveryType {
    POSTURE,
    INSTALLATION,
}
