/*
 * A CalibrationFlow whose runCalibration always throws IllegalStateException at once instead of
 * suspending.
 */
package app.ble.calibration;

public final class UnconfiguredCalibrationFlow implements CalibrationFlow {
    @Override // app.ble.calibration.CalibrationFlow
    public final Object runCalibration(kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
        throw new IllegalStateException("native calibration flow is not configured".toString());
    }
}
