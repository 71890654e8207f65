package app.route

import app.map.MapController
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A route planning run as its route collector (StateFlowCollector kind 0) sees it: the map the
 * route line is drawn on, the id of the line drawn last, and the planning screen's state.
 */
class RoutePlanningCoroutine(
    val mapController: MapController?,
    val stateFlow: MutableStateFlow<RoutePlanningUiState>,
) {
    var markerId: String? = null
}
