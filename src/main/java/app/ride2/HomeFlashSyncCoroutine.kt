/*
 * Runs one flash telemetry round. It starts three child coroutines in the caller's scope that
 * share one channel, asks the BLE client for flash status, then returns FlashTelemetryJob's
 * Boolean, waiting at most 30 seconds. A timeout or any non-cancellation exception gives false,
 * and cancellation is rethrown. In every case the finally block calls the started-round or
 * idle-round finish, chosen by the flag the round sets, then cancels the children and closes the
 * channel.
 */
package app.ride2

import android.util.Log
import app.ride3.BleHeartbeatManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class HomeFlashSyncCoroutine(
    private val syncManager: TelemetrySyncManager,
    private val completion: CompletableDeferred<Boolean>,
    private val roundLabel: String,
) {
    private companion object {
        const val ROUND_TIMEOUT_MS = 30_000L
        const val TAG = "HomeFlashSync"
    }

    suspend fun run(scope: CoroutineScope): Boolean {
        // Unlimited capacity means a send into the shared channel never suspends, so a producer
        // cannot stall waiting for a reader.
        val emitChannel = Channel<Any?>(Channel.UNLIMITED)

        // Set by the telemetry round; picks which round-end path runs afterwards.
        val roundStarted = Ref.BooleanRef()

        // Each child runs eagerly up to its first suspension before the round starts.
        val firstJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            syncManager.forwardFlashEvents(emitChannel)
        }
        val secondJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            syncManager.watchJob(emitChannel)
        }
        val thirdJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            RideTrackerJob(completion, emitChannel)(this)
        }

        try {
            (syncManager.bleClient as BleHeartbeatManager).requestFlashStatus(0)
            return withTimeout(ROUND_TIMEOUT_MS) {
                FlashTelemetryJob(emitChannel, syncManager, roundStarted, roundLabel).run()
            }
        } catch (e: TimeoutCancellationException) {
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "flash sync round aborted by transport failure", e)
            return false
        } finally {
            if (roundStarted.element) {
                syncManager.finishStartedRound()
            } else {
                syncManager.finishIdleRound()
            }
            firstJob.cancel()
            secondJob.cancel()
            thirdJob.cancel()
            emitChannel.close()
        }
    }
}
