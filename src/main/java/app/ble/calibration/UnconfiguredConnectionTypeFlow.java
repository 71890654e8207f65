/*
 * A ConnectionTypeFlow whose runConnectionType always throws IllegalStateException and never
 * yields a RideDevice.
 */
package app.ble.calibration;

public final class UnconfiguredConnectionTypeFlow implements ConnectionTypeFlow {
    @Override // app.ble.calibration.ConnectionTypeFlow
    public final Object runConnectionType(kotlin.coroutines.Continuation<? super app.ride3.RideDevice> continuation) {
        throw new IllegalStateException("native connection type flow is not configured".toString());
    }
}
