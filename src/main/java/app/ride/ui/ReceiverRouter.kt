/*
 * Sends one-argument callbacks from screens and coroutines to view models, repositories and
 * activities, choosing by caseIndex. The secondary constructors fix or pass through that index for
 * the two ride view models. Coroutine cases run their suspending call directly on the caller's
 * continuation. The other cases launch work in a view model's scope, update shared state flows, or
 * switch activities and then return Unit.
 */
package app.ride.ui

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.viewModelScope
import app.ble.BleConnection
import app.calibration.CalibrationRepository
import app.ride5.RideDashboardViewModel
import app.navigation2.RouteHandler
import app.ride6.GpsState
import app.ride.RideStatus
import app.ride6.RideViewModel
import app.sync.SyncTask
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.core.map.MapViewHandle
import com.valvivio.novuto.dashboard.RidingDataV2Activity
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * One-argument handler chosen by caseIndex, with receiver cast to the type each case expects.
 * Cases 4 to 6 take a Continuation and return either the result or the suspended marker. Case 7
 * returns whether the key was handled, and the rest return Unit. Case 7 is Compose's text-field key
 * handling; it stands in ReceiverRouterLibraryParts.
 */
class ReceiverRouter(
    val caseIndex: Int,
    private val receiver: Any,
) : (Any?) -> Any? {

    /**
     * Fixes caseIndex to 10, the handler that records whether the screen hosting the prompt is
     * resumed.
     */
    constructor(viewModel: RideDashboardViewModel) : this(10, viewModel)

    /**
     * The caller chooses the case; only 11, 12 and the default branch cast the receiver to
     * RideViewModel.
     */
    constructor(viewModel: RideViewModel, caseIndex: Int) : this(caseIndex, viewModel)

    override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val query = p1 as String
                (receiver as SiteSearchViewModel).onQueryChanged(query)
            }
            1 -> {
                val item = p1 as HistoryItem
                val vm = receiver as SiteSearchViewModel
                // Launched in viewModelScope, so invoke returns before the removal finishes, and
                // the work is cancelled if the view model is cleared.
                vm.viewModelScope.launch {
                    vm.removeHistoryItem(item)
                }
            }
            2 -> {
                val enabled = p1 as Boolean
                val vm = receiver as SiteSearchViewModel
                vm.viewModelScope.launch {
                    vm.applyPrivacyMode(enabled)
                }
            }
            3 -> {
                val path = p1 as String
                // Clears the shared route only if it still equals path. If the value is "/a" and
                // path is "/a" it becomes null; a newer "/b" is kept.
                if (RouteHandler.hashRouteFlow.value == path) {
                    RouteHandler.hashRouteFlow.value = null
                }
            }
            4 -> {
                val syncTask = receiver as SyncTask
                // If execute takes longer than 10 000 ms, withTimeout cancels it and the caller
                // receives a TimeoutCancellationException.
                val timed: suspend () -> Any? = { withTimeout(10_000L) { syncTask.execute() } }
                // Runs the suspending call on the caller's continuation.
                return timed.startCoroutineUninterceptedOrReturn(p1 as Continuation<Any?>)
            }
            5 -> {
                val repository = receiver as CalibrationRepository
                val reload: suspend () -> Any? = { repository.reload() }
                // Returns the suspended marker if reload suspends; the result then arrives later
                // through the continuation p1.
                return reload.startCoroutineUninterceptedOrReturn(p1 as Continuation<Any?>)
            }
            6 -> {
                val connection = receiver as BleConnection
                val exclusive: suspend () -> Any? = { connection.runExclusive(null) { connection.refresh() } }
                return exclusive.startCoroutineUninterceptedOrReturn(p1 as Continuation<Any?>)
            }
            8 -> {
                val error = p1 as Throwable
                (receiver as CancellableContinuation<*>).cancel(error)
            }
            9 -> {
                val routeSuffix = p1 as String?
                val activity = receiver as RidingDataV2Activity
                // The repository is stopped before the activity hands over to the main screen.
                activity.viewModel.repository.stop()
                val mainIntent = Intent(activity, MainActivity::class.java).apply {
                    // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and removes the
                    // activities above it, instead of stacking a new instance.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // Null or blank suffixes add no route; otherwise it is escaped, so "a b"
                    // becomes "/device/a%20b".
                    if (!routeSuffix.isNullOrBlank()) {
                        putExtra("h5_hash_route", "/device/${Uri.encode(routeSuffix)}")
                    }
                    // The pop-to-main extra is always added, with or without a route.
                    putExtra("h5_pop_to_main", true)
                }
                activity.startActivity(mainIntent)
                // Finishing after startActivity removes this screen from the back stack.
                activity.finish()
            }
            10 -> {
                val resumed = p1 as Boolean
                val vm = receiver as RideDashboardViewModel
                // The flag is stored even when false; the prompt is only recomputed on resume.
                vm.deviceAttachPromptHostResumed = resumed
                if (resumed) {
                    // update retries if another writer changes the state at the same time; only
                    // showDeviceAttachPrompt is replaced.
                    vm.mutableState.update { state ->
                        val bleManager = vm.bleManager
                        state.copy(
                            showDeviceAttachPrompt = vm.shouldShowDeviceAttachPrompt(
                                state,
                                state.deviceState,
                                bleManager.connectionState.value,
                                bleManager.activeDevice.value != null,
                                bleManager.hasPairedDevice(),
                            )
                        )
                    }
                }
            }
            11 -> {
                val mapHandle = p1 as MapViewHandle
                val vm = receiver as RideViewModel
                vm.mapHandle = mapHandle
                // Statuses that count as a ride in progress, during which the first annotation is
                // not auto-selected.
                val ongoingStatuses = setOf(
                    RideStatus.ACTIVE, RideStatus.PAUSING, RideStatus.PAUSED,
                    RideStatus.RESUMING, RideStatus.STOPPING
                )
                if (vm._state.value.status !in ongoingStatuses) {
                    // With no annotations, firstOrNull is null and nothing is selected.
                    vm.annotationSource.getAnnotations().firstOrNull()?.let {
                        mapHandle.selectAnnotation(it.id)
                    }
                }
                // A null guidance gives a null phase, which is not in the set, so isGuiding is
                // false.
                val isGuiding = vm._state.value.guidance?.phase in setOf(GpsState.GUIDING, GpsState.STARTING)
                // The route is drawn only when both guidance and its route exist.
                vm._state.value.guidance?.route?.let { vm.showRoute(it, isGuiding) }
                // Overlays are refreshed whether or not a route was shown.
                vm.updateMapOverlays()
            }
            12 -> {
                val resumed = p1 as Boolean
                val vm = receiver as RideViewModel
                vm.deviceAttachPromptHostResumed = resumed
                if (resumed) {
                    vm.refreshDeviceAttachPrompt()
                }
            }
            else -> {
                // Handles every index not listed above, passing the text on as a tip.
                val userTips = p1 as String
                (receiver as RideViewModel).showTip(userTips)
            }
        }
        return Unit
    }

}
