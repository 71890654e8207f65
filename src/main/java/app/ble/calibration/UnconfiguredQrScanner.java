/*
 * A QrScanner whose scanQr always throws IllegalStateException and never yields a code.
 */
package app.ble.calibration;

public final class UnconfiguredQrScanner implements QrScanner {
    @Override // app.ble.calibration.QrScanner
    public final Object scanQr(kotlin.coroutines.Continuation<? super String> continuation) {
        throw new IllegalStateException("QR scanner is not configured".toString());
    }
}
