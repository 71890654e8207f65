package app.ble.calibration

/**
 * Suspends until a QR code is scanned and returns its text.
 */
interface QrScanner {
    suspend fun scanQr(): String
}
