package app.tasks

import android.view.View
import app.ride4.RideStatsRuntime

/**
 * A task posted on [target], chosen by [kind]. Kind 23 is posted by the ride-stats handle view once
 * it is attached: it mounts the overlay's top bar and handle on the page that holds the view, the
 * counterpart of the clearRootContainer call the view makes when it is detached.
 */
class ViewRunnable(
    private val target: View,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            23 -> {
                val dependencies = checkNotNull(RideStatsRuntime.dependencies) { "RideStatsRuntime not installed; see App.onCreate" }
                dependencies.overlayController.mountOverlay(target)
            }
        }
    }
}
