package com.valvivio.novuto.feature.ride.session

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.ride2.RideEntryPoint
import app.ride2.SyncResult
import dagger.hilt.android.EntryPointAccessors

/**
 * 后台同步已结束骑行：RideFinishSyncScheduler enqueues it as unique work once a network is
 * available; a RETRY result hands the run back to WorkManager's exponential backoff.
 */
class RideFinishSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val syncer = EntryPointAccessors.fromApplication(applicationContext, RideEntryPoint::class.java)
            .rideFinishSyncer()
        // A pause or resume confirmation that throws is retried by the syncer's own rule (a server
        // that can't be reached or answers 5xx), as the syncer retries a finish.
        val result = try {
            syncer.runLocked()
        } catch (e: Exception) {
            if (syncer.isRetryable(e)) SyncResult.RETRY else throw e
        }
        return when (result) {
            SyncResult.SUCCESS -> Result.success()
            SyncResult.RETRY -> Result.retry()
        }
    }
}
