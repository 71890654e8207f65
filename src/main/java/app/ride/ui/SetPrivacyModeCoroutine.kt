/*
 * Stores the privacy-mode flag by running one edit on the preference DataStore, built from the
 * preference repository and the requested value; privacyModeFlow follows once the write lands.
 */
package app.ride.ui

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

internal class SetPrivacyModeCoroutine(
    private val viewModel: PoiSearchViewModel,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val repo = viewModel.preferenceRepo
        repo.dataStore.edit(SearchHistoryUpdater(repo, enabled, null) as suspend (MutablePreferences) -> Unit)
    }
}
