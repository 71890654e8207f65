package app.launch

/** The calibration flow RideBleBridgeHandler uses; see ActivityCalibrationLauncher. */
typealias CalibrationLauncher = app.ble.calibration.CalibrationFlow
