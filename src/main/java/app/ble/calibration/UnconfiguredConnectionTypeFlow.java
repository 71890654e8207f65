package app.ble.calibration;

public final class UnconfiguredConnectionTypeFlow implements ConnectionTypeFlow {
    @Override // app.ble.calibration.ConnectionTypeFlow
    public final Object runConnectionType(OpenConnectionTypeContinuation continuation) {
        // Every call throws IllegalStateException and never suspends or returns a value.
        throw new IllegalStateException("native connection type flow is not configured".toString());
    }
}
