package calibration

/** The auto-confirm states of installation calibration. */
typealias CalibrationState = app.calibration.CalibrationState

/** Whether and where the device sees its position on the calibration grid. */
typealias DetectionState = app.calibration.CalibrationPhase
