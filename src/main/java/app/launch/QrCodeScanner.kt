package app.launch

/** The QR scanner RideBleBridgeHandler uses; see ActivityQrCodeScanner. */
typealias QrCodeScanner = app.ble.calibration.QrScanner
