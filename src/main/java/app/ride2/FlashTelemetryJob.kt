package app.ride2

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/**
 * The body of a Flash sync round: reads the round's signals until the device's record count is
 * known, starts the transfer once there are records, and ends when every record is stored (true)
 * or on a false signal (link lost, stop requested).
 */
class FlashTelemetryJob(
    private val emitChannel: Channel<Boolean>,
    private val syncManager: TelemetrySyncManager,
    private val roundStarted: Ref.BooleanRef,
    private val roundLabel: String,
) {
    suspend fun run(): Boolean {
        for (signal in emitChannel) {
            if (!signal) return false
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
