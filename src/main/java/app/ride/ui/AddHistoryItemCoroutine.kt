/*
 * Records one picked place in the search history unless privacy mode is on, by running a DataStore
 * edit that merges the place into the stored list.
 */
package app.ride.ui

import androidx.datastore.preferences.core.edit
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.coroutines.CoroutineScope

internal class AddHistoryItemCoroutine(
    private val viewModel: PoiSearchViewModel,
    private val name: String,
    private val address: String?,
    private val latitude: Double,
    private val longitude: Double,
    private val source: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the StateFlow's current value, which stays false until the preference store first
        // emits.
        if (viewModel.privacyModeFlow.value) return

        val item = HistoryItem(
            name = name,
            address = address,
            lat = latitude,
            lng = longitude,
            lastUsedAt = System.currentTimeMillis(),
            useCount = 1,
            source = source,
        )
        val repo = viewModel.historyRepo
        // The edit step sets its own useCount and lastUsedAt rather than keeping the ones set
        // here.
        repo.dataStore.edit(UpdateHistoryEditCoroutine(repo, item))
    }
}
