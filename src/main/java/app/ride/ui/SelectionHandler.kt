/*
 * Handles a picked place: it passes the place's name, address and coordinates to the caller's
 * callback, then launches a history write in the view model's scope.
 */
package app.ride.ui

import androidx.lifecycle.viewModelScope
import app.map.PoiItem
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.coroutines.launch

internal class SelectionHandler(
    private val kind: Int,
    private val recorder: (String, String?, Double, Double) -> Unit,
    private val viewModel: PoiSearchViewModel,
) : Function1<Any?, Unit> {

    override operator fun invoke(candidate: Any?) {
        // Kind 0 expects a HistoryItem and keeps its source; any other kind expects a PoiItem and
        // records the source "search".
        when (kind) {
            0 -> {
                val histItem = candidate as HistoryItem
                // The callback runs before the write and whatever the privacy mode; only the
                // history write checks it.
                recorder(histItem.name, histItem.address, histItem.lat, histItem.lng)
                viewModel.viewModelScope.launch(
                    block = AddHistoryItemCoroutine(
                        viewModel, histItem.name, histItem.address,
                        histItem.lat, histItem.lng, histItem.source
                    )
                )
            }
            else -> {
                val poi = candidate as PoiItem
                recorder(poi.name, poi.address, poi.lat, poi.lng)
                viewModel.viewModelScope.launch(
                    block = AddHistoryItemCoroutine(
                        viewModel, poi.name, poi.address, poi.lat, poi.lng, "search"
                    )
                )
            }
        }
    }
}
