package app.ride2

import android.util.Log
import app.ride3.ConnectionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/**
 * The body of a Flash sync round: reads the round's channel (the link's states, the device's
 * sensor events, [TrackerReady]) until the device's record count is known, starts the transfer
 * once there are records, and ends when every record is stored (true), when the link leaves
 * CONNECTED or when the stop signal completes (false).
 */
class FlashTelemetryJob(
    private val emitChannel: Channel<Any?>,
    private val syncManager: TelemetrySyncManager,
    private val roundStarted: Ref.BooleanRef,
    private val roundLabel: String,
) {
    suspend fun run(): Boolean {
        for (signal in emitChannel) {
            if (signal === TrackerReady) return false
            if (signal is ConnectionState) {
                if (signal != ConnectionState.CONNECTED) return false
                continue
            }
            syncManager.onFlashEvent(signal)
            val expected = syncManager.expectedRecords ?: continue
            // A count of 0 ends the round here, before any transfer.
            if (syncManager.receivedRecords >= expected) return true
            if (!roundStarted.element) {
                roundStarted.element = true
                Log.d("HomeFlashSync", "$roundLabel: transferring $expected Flash records")
                syncManager.bleClient.requestFlashStatus(1)
            }
        }
        return false
    }
}
