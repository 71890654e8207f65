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
        return when (syncer.runLocked()) {
            SyncResult.SUCCESS -> Result.success()
            SyncResult.RETRY -> Result.retry()
        }
    }
}
