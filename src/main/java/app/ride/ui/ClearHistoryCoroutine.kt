/*
 * Empties the search history by running one DataStore edit that removes the stored history entry,
 * suspending until the write is done.
 */
package app.ride.ui

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

internal class ClearHistoryCoroutine(private val viewModel: PoiSearchViewModel) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val repo = viewModel.historyRepo
        repo.dataStore.edit(ClearHistoryEditCoroutine(repo))
    }
}
