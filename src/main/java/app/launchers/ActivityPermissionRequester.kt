package app.launchers

/** Asks through BlePermissionActivity, started from the application context. */
typealias ActivityPermissionRequester = app.calibration.BlePermissionRequester
