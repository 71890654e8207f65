/*
 * Edit step that deletes the history key, so the history flow then yields an empty list.
 */
package app.ride.ui

import androidx.datastore.preferences.core.MutablePreferences

internal class ClearHistoryEditCoroutine(
    private val repo: SearchHistoryRepository,
) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.remove(repo.historyKey)
    }
}
