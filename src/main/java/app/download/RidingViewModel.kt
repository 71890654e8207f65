package app.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ride2.DeviceState
import app.ride2.RideSessionController
import app.ride3.ConnectionState
import app.ride5.RideMetricsSnapshot
import app.ride6.FilteredLocationTracker
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@HiltViewModel
class RidingViewModel @Inject constructor(
    private val activeRideSession: RideSessionController,
    rideStatsStore: FilteredLocationTracker,
    private val postureVideoPackRepository: DownloadManager,
) : ViewModel() {

    // ===============================
    // 骑行态 · 核心数据暴露
    // ===============================
    val rideStatsPrimary = rideStatsStore.state
    val rideStatsSecondary = rideStatsStore.samples

    /** The device link, for the dashboard's top bar. */
    val connectionState = activeRideSession.connectionStateProvider

    /**
     * This value is shown until every flow in the combine below has emitted: no posture, vehicle
     * type 1, fallback shown and idle pack status.
     */
    private val postureSceneState = MutableStateFlow(
        RidingDataV2Supplement(
            displayPosture = null,
            vehicleType = 1,
            showPostureFallback = true,
            showPauseVideo = false,
            postureSceneLabel = "自由骑行",
            videoPackStatus = Installing,
            paceScore = null,
            postureScore = null,
            cadence = null,
        )
    )

    val postureSceneFlow: StateFlow<RidingDataV2Supplement> = postureSceneState.asStateFlow()

    init {
        // Launched in its own coroutine, so the combine collector below does not wait for it.
        viewModelScope.launch { activeRideSession.ensureSessionRestored() }
    }

    init {
        viewModelScope.launch {
            // combine emits nothing until all five flows have a value, then rebuilds the whole
            // state on any change. The fallback shows while disconnected, and the pause video
            // shows while the ride is inactive.
            // RideUiStateBuilder folds them into the scene: the posture and its clip, the pack of the
            // ride type, the status label and the scores while riding; the fourth flow tells a ride
            // with the device (the session has its serial) from a free ride.
            @Suppress("UNCHECKED_CAST")
            val sceneOf = RideUiStateBuilder(null) as suspend (RideMetricsSnapshot, DeviceState, ConnectionState, Boolean, Map<PostureVideoPack, PackState>) -> RidingDataV2Supplement
            combine(
                activeRideSession.metricsProvider,
                activeRideSession.rideActivityFlow,
                activeRideSession.connectionStateProvider,
                activeRideSession.autoRideGateStateFlow,
                postureVideoPackRepository.states,
                sceneOf,
            ).collect { postureSceneState.value = it }
        }
    }

    /** The pack of the ride type's clips (0 road, else mountain). */
    fun packOf(vehicleType: Int): PostureVideoPack = if (vehicleType == 0) PostureVideoPack.ROAD else PostureVideoPack.MOUNTAIN

    /** The video panel's download button: starts, or resumes, the current ride type's pack. */
    fun onDownloadClick() = postureVideoPackRepository.startDownload(packOf(postureSceneState.value.vehicleType))

}
