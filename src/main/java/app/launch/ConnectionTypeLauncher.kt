package app.launch

/** The connection-type flow RideBleBridgeHandler uses; see ActivityConnectionTypeLauncher. */
typealias ConnectionTypeLauncher = app.ble.calibration.ConnectionTypeFlow
