/*
 * Tracks the install state of every PostureVideoPack and runs pack installs on an IO coroutine
 * scope, publishing each change through states. startDownload sets a Downloading state at once,
 * then launches a coroutine that waits on a shared mutex, so installs run one at a time. Inside
 * the lock the coroutine rechecks completion and the paused flag before calling installPack. It
 * then maps the install's progress, success or failure onto Downloading, PackReady, Paused or
 * DownloadFailed.
 */
package app.download

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.net.NetworkConnectivityChecker

class DownloadManager(
    context: Context,
    networkChecker: NetworkConnectivityChecker,
) {

    private val storage = PostureVideoPackDownloader(
        context.filesDir,
        context.cacheDir,
        networkChecker::isOnline,
    )

    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal var job: Job? = null
    /**
     * startDownload clears this flag, and the coroutine reads it before installing and after a
     * failure, so a pause that interrupts an install ends as Paused rather than DownloadFailed.
     */
    internal val paused = AtomicBoolean(false)

    private val mutableStates: MutableStateFlow<Map<PostureVideoPack, PackState>> =
        MutableStateFlow(
            PostureVideoPack.entries.associateWith {
                // Computed once at construction from what is already on disk.
                if (storage.isPackComplete(it)) PackReady else Installing
            },
        )

    val states: StateFlow<Map<PostureVideoPack, PackState>> = mutableStates.asStateFlow()

    fun updateState(pack: PostureVideoPack, state: PackState) {
        mutableStates.update { current -> current + (pack to state) }
    }

    fun startDownload(pack: PostureVideoPack) {
        // A repeated call while the pack is ready or downloading returns here, so no second job is
        // launched.
        when (mutableStates.value[pack]) {
            is PackReady, is Downloading -> return
            else -> Unit
        }

        paused.set(false)

        // A paused pack resumes from its last known percentage
        val carryPercent = when (val current = mutableStates.value[pack]) {
            is Paused -> current.percent ?: 0
            else -> 0
        }

        // Paused(42) shows Downloading(42) at once, while Paused(null) or any other earlier state
        // starts at 0.
        updateState(pack, Downloading(carryPercent))

        // Only the most recently launched job is kept in job.
        job = scope.launch {
            // The mutex is shared across all packs, so a queued pack shows
            // Downloading(carryPercent) until earlier installs finish.
            mutex.withLock {
                // Another run may have completed this pack while this one waited for the lock.
                if (storage.isPackComplete(pack)) {
                    updateState(pack, PackReady)
                    return@withLock
                }
                if (paused.get()) {
                    updateState(pack, Paused(carryPercent))
                    return@withLock
                }

                updateState(pack, Downloading(carryPercent))

                val result = runCatching {
                    storage.installPack(pack, pack.url) { percent ->
                        updateState(pack, Downloading(percent))
                    }
                }

                result.onSuccess {
                    updateState(pack, PackReady)
                }

                result.onFailure { error ->
                    if (paused.get()) {
                        // The pack button has already set Paused with the last percent.
                        val percent = when (val state = mutableStates.value[pack]) {
                            is Downloading -> state.percent
                            is Paused -> state.percent
                            else -> null
                        } ?: carryPercent
                        // A last state of Downloading(63) becomes Paused(63), and a state without
                        // a percent falls back to carryPercent.
                        updateState(pack, Paused(percent))
                        return@withLock
                    }

                    // A cancellation that does not come from a pause is rethrown, so the coroutine
                    // ends cancelled instead of reporting DownloadFailed.
                    if (error is CancellationException) throw error

                    updateState(pack, DownloadFailed)
                }
            }
        }
    }
}
