/*
 * Schedules the ride finish sync as one named WorkManager job that runs only while a network is
 * connected.
 */
package app.ride2

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.valvivio.novuto.feature.ride.session.RideFinishSyncWorker
import java.util.concurrent.TimeUnit

class RideFinishSyncScheduler(private val workManager: WorkManager) {

    // Enqueues the finish sync as unique work that runs once a network is available.
    fun schedule() {
        // The backoff starts at one minute and grows exponentially each time the worker asks to
        // retry.
        val request = OneTimeWorkRequest.Builder(RideFinishSyncWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1L, TimeUnit.MINUTES)
            .build()
        // With KEEP, a call made while a job of this name is pending or running leaves that job
        // alone and drops the new request.
        workManager.enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "ride-finish-sync"
    }
}
