/*
 * Turns a BLE scan into one shared stream of ScanResult. The constructor wraps
 * ScanStartContinuation's producer in a channelFlow, lets the same block adapt that flow, and
 * shares the result in its own scope on the default dispatcher. WhileSubscribed(0, Long.MAX_VALUE)
 * starts the scan with the first subscriber and stops it as soon as the last one leaves; a replay
 * of 0 gives late subscribers only new results. events() hands that single shared flow to a
 * PreferenceFlowMapper.
 */
package bluetooth2;

import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;
import java.util.List;

import android.bluetooth.le.ScanResult;
import app.ride.ui.PreferenceFlowMapper;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharingStarted;

public final class BluetoothConnection implements BleScanner {
    public final BluetoothAdapter adapter;
    public final SharedFlow<ScanResult> flow;
    public static final PrefixMatcher Companion = new PrefixMatcher();
    /**
     * Name prefixes checked by PrefixMatcher.matchesPrefix; for example "TS_01" matches and "TS01"
     * does not.
     */
    public static final List<String> devicePrefixes = Arrays.asList(new String[]{"SQB101_", "TS_"});

    public BluetoothConnection(final BluetoothAdapter adapter) {
        this.adapter = adapter;
        // The supervisor job keeps one failing child from cancelling the whole sharing scope.
        final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
        final ScanStartContinuation block = new ScanStartContinuation(this);
        // The ScanStartContinuation fills each producer the channelFlow opens.
        final Flow<ScanResult> channelFlow = FlowKt.channelFlow((producer, completion) -> block.run((ProducerScope<ScanResult>) producer, completion));
        // Every events() call wraps this one shared flow, so the scan is not restarted per
        // collector.
        this.flow = FlowKt.shareIn(block.shareable(channelFlow), scope, SharingStarted.Companion.WhileSubscribed(0L, Long.MAX_VALUE), 0);
    }

    @Override
    public final PreferenceFlowMapper events() {
        return new PreferenceFlowMapper(this.flow, this, 4);
    }
}
