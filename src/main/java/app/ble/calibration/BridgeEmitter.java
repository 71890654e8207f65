/*
 * Forwards each value from a collected flow to a RideBleBridgeHandler, and the mode picks how the
 * value is read. In mode 0 the value is a connection state, which is converted and reported
 * together with a message. In any other mode it is an OTA download status, which is logged and
 * then handed to the handler's optional OTA reporter.
 */
package app.ble.calibration;

import app.ota.DownloadStatus;
import app.ride3.ConnectionState;

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.FlowCollector;

public final class BridgeEmitter implements FlowCollector {
    // 0 collects connection states, any other value collects OTA states
    public final int mode;
    public final RideBleBridgeHandler handler;

    public BridgeEmitter(RideBleBridgeHandler rideBleBridgeHandler, int mode) {
        this.mode = mode;
        this.handler = rideBleBridgeHandler;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public final Object emit(Object obj, Continuation continuation) {
        switch (this.mode) {
            case 0: {
                // A value of the wrong type for the mode fails this cast with a
                // ClassCastException.
                ConnectionState state = (ConnectionState) obj;
                RideBleBridgeHandler handler = this.handler;
                handler.report(handler.toBridgeState(state), handler.connectionMessage(state));
                // Returns Unit without suspending, so the collector moves on at once.
                return Unit.INSTANCE;
            }
            default: {
                DownloadStatus status = (DownloadStatus) obj;
                RideBleBridgeHandler handler = this.handler;
                handler.logOtaState(status);
                Function1 otaStateReporter = handler.getOtaStateReporter();
                // The reporter may be null, and then the status is only logged.
                if (otaStateReporter != null) {
                    otaStateReporter.invoke(status);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
