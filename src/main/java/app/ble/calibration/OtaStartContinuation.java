/*
 * Holds the suspended state of RideBleBridgeHandler.otaStart: the OTA context, device name,
 * version, upgrade manager, firmware file and start time stay in public fields across suspension
 * points, next to the step label and last result.
 */
package app.ble.calibration;

import app.ota.OtaContext;
import app.ota.OtaUpgradeManager;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import java.io.File;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OtaStartContinuation extends ContinuationImpl {
    public OtaContext context;
    public String deviceName;
    public String version;
    public OtaUpgradeManager upgradeManager;
    public File firmwareFile;
    public long startedAt;
    public int label;
    public Object result;
    public final RideBleBridgeHandler handler;

    public OtaStartContinuation(RideBleBridgeHandler rideBleBridgeHandler, Continuation completion) {
        super(completion);
        this.handler = rideBleBridgeHandler;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets only the sign bit, which marks a resumption and keeps the step in the lower bits.
        this.label |= Integer.MIN_VALUE;
        // Passes null for the other argument and this object as the continuation.
        return this.handler.otaStart(null, this);
    }
}
