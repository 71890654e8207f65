package bluetooth2;

import android.bluetooth.BluetoothAdapter;

import java.util.List;

import app.ride.ui.PreferenceFlowMapper;
import q4.CoroutineStart;
import V3.CoroutineContext;

public final class BluetoothConnection implements BleScanner {
    public final BluetoothAdapter adapter;
    public final t4.V flow;
    public static final PrefixMatcher Companion = new PrefixMatcher();
    /**
     * Scanned names are checked against these prefixes by PrefixMatcher.matchesPrefix.
     */
    public static final List<String> devicePrefixes = M0.c_2.C(new String[]{"SQB101_", "TS_"});

    /**
     * Constructing the connection launches the scan producer at once in its own scope, before
     * anyone collects.
     */
    public BluetoothConnection(final BluetoothAdapter adapter) {
        this.adapter = adapter;
        final v4.d_2 scope = q4.z_2.b(M0.c_2.J(q4.z_2.d(), q4.J_2.a));
        final ScanStartContinuation block = new ScanStartContinuation(this, null);
        final t4.c_2 channelFlow = new t4.c_2(block, V3.i.a, -2, s4.a_2.SUSPEND);
        final t4.k0_2 policy = new t4.k0_2(0L, Long.MAX_VALUE);
        final E0.e_2 ch = t4.s_2.i(channelFlow, 0);
        final t4.a0_2 channel = t4.s_2.a(0, ch.a, (s4.a_2) ch.c);
        final G4.x_2 dispatcher = t4.s_2.c;
        final CoroutineStart start = policy.equals(t4.d0_2.a) ? CoroutineStart.DEFAULT : CoroutineStart.UNDISPATCHED;
        final t4.O_2 sender = new t4.O_2(policy, (t4.h_2) ch.b, channel, dispatcher, null);
        q4.z_2.v(scope, (CoroutineContext) ch.d, start, sender);
        // Every events() call wraps this one shared channel, so the scan is not restarted per
        // collector.
        this.flow = new t4.V(channel);
    }

    @Override
    public final PreferenceFlowMapper events() {
        return new PreferenceFlowMapper(this.flow, this, 4);
    }
}
