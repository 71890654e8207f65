package app.tracks

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The picker sheet: hidden, or showing its items or the reason it has none. */
data class TrackPickerState(
    val visible: Boolean = false,
    val items: List<TrackItem> = emptyList(),
    val error: String? = null,
)

/**
 * One picker for the app: the riding screen shows its state, and whoever opens it names where the
 * items come from (RideViewModel.onQuickActionBottom: the bound and the nearby ride device).
 */
object TrackPickerController {
    private val _state = MutableStateFlow(TrackPickerState())
    val state: StateFlow<TrackPickerState> = _state.asStateFlow()
    private var source: (() -> List<TrackItem>)? = null

    fun open(source: () -> List<TrackItem>) {
        this.source = source
        load()
    }

    /** Lists the items again from the same source. */
    fun retry() = load()

    fun dismiss() {
        _state.value = TrackPickerState()
    }

    private fun load() {
        val loaded = runCatching { source?.invoke().orEmpty() }
        _state.value = loaded.fold(
            { items -> TrackPickerState(true, items, if (items.isEmpty()) "没有可选的骑行设备" else null) },
            { error -> TrackPickerState(true, emptyList(), error.message ?: "加载骑行设备失败") },
        )
    }
}

class TrackPickerViewModel : ViewModel() {
    val controller: TrackPickerController = TrackPickerController
}
