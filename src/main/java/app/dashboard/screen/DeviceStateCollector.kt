package app.dashboard.screen

import app.ride5.RidingDashboardState
import com.valvivio.novuto.dashboard.RidingDataV2Activity

/**
 * Collects the riding view model's state flow for the activity.
 */
internal class DeviceStateCollector(private val activity: RidingDataV2Activity) {
    
    suspend operator fun invoke() {
        // collect suspends until the flow completes or the calling coroutine is cancelled.
        activity.ridingViewModel.value.state.collect { handleState(it, activity) }
    }
}

/** A dashboard whose ride has been closed has nothing left to show. */
private fun handleState(state: RidingDashboardState, activity: RidingDataV2Activity) {
    if (state.rideClosed && !activity.isFinishing) activity.finish()
}
