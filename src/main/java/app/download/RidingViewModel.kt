package app.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ride2.RideSessionController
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
    val rideStatsPrimary = rideStatsStore.stateView
    val rideStatsSecondary = rideStatsStore.samplesView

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
            videoPackStatus = DefaultZoneStyle.Idle,
            paceScore = null,
            postureScore = null,
            cadence = null,
        )
    )

    val postureSceneFlow: StateFlow<RidingDataV2Supplement> = postureSceneState.asStateFlow()

    init {
        // Launched in its own coroutine, so the combine collector below does not wait for it.
        viewModelScope.launch { activeRideSession.settleRideState() }
    }

    init {
        viewModelScope.launch {
            // combine emits nothing until all five flows have a value, then rebuilds the whole
            // state on any change. The fallback shows while disconnected, and the pause video
            // shows while the ride is inactive.
            combine(
                activeRideSession.metricsStateView,
                activeRideSession.rideStateView,
                activeRideSession.connectionStateFlow,
                activeRideSession.rideActiveState,
                postureVideoPackRepository.states,
            ) { metrics, rideState, connection, rideActive, packStatus ->
                RidingDataV2Supplement(
                    displayPosture = metrics.displayPosture,
                    vehicleType = rideState.vehicleType,
                    showPostureFallback = !connection.isConnected,
                    showPauseVideo = !rideActive,
                    postureSceneLabel = rideState.sceneLabel,
                    videoPackStatus = packStatus,
                    paceScore = metrics.paceScore,
                    postureScore = metrics.postureScore,
                    cadence = metrics.cadence,
                )
            }.collect { postureSceneState.value = it }
        }
    }

}
