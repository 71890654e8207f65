package app.ble.calibration;

/**
 * Returns the result or COROUTINE_SUSPENDED, following the Kotlin suspend convention.
 */
public interface ConnectionTypeFlow {
    Object runConnectionType(OpenConnectionTypeContinuation continuation);
}
