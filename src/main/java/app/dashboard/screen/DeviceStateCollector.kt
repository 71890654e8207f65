package app.dashboard.screen

import com.valvivio.novuto.dashboard.RidingDataV2Activity

/**
 * Collects the riding view model's state flow for the activity.
 */
internal class DeviceStateCollector(private val activity: RidingDataV2Activity) {
    
    suspend operator fun invoke() {
        // collect suspends until the flow completes or the calling coroutine is cancelled.
        activity.ridingViewModel.value.state.flow.collect { handleState(it, activity) }
    }
}
