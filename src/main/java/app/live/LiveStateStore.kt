package app.live

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the latest live ride state for the notification and the H5 bridge. */
class LiveStateStore {
    private val mutableState = MutableStateFlow(LiveRideState())
    val state: StateFlow<LiveRideState> = mutableState.asStateFlow()

    fun update(state: LiveRideState) {
        mutableState.value = state
    }

    fun current(): LiveRideState = mutableState.value
}
