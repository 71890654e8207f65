/*
 * Deletes one place from the search history by running a DataStore edit built from the item's name
 * and coordinates; the item's other fields are not passed.
 */
package app.ride.ui

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.coroutines.CoroutineScope

internal class RemoveHistoryItemCoroutine(
    private val viewModel: PoiSearchViewModel,
    private val item: HistoryItem,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val repo = viewModel.historyRepo
        repo.dataStore.edit(
            HistoryItemRemover(repo, item.name, item.lat, item.lng, null) as suspend (MutablePreferences) -> Unit
        )
    }
}
