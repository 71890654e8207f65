/*
 * Edit step that moves a place to the front of the stored history: it drops earlier entries for
 * the same place, inserts a fresh entry with a raised use count and writes back at most
 * maxHistorySize items.
 */
package app.ride.ui

import androidx.datastore.preferences.core.MutablePreferences
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.serialization.builtins.ListSerializer

internal class UpdateHistoryEditCoroutine(
    private val repo: SearchHistoryRepository,
    private val item: HistoryItem,
) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(prefs: MutablePreferences) {
        val itemsJson = prefs[repo.historyKey]
        // A missing or undecodable value counts as an empty list, so the write below replaces it.
        var currentItems: List<HistoryItem> = emptyList()
        if (itemsJson != null) {
            val decoded = runCatching {
                repo.json.decodeFromString(ListSerializer(HistoryItem.serializer()), itemsJson)
            }.getOrNull()
            if (decoded != null) currentItems = decoded
        }

        // 以名称和坐标识别同一地点
        val key = Triple(item.name, item.lat, item.lng)
        // Coordinates are compared as exact doubles, so 31.23 and 31.2300001 count as different
        // places.
        val deduped = currentItems.filterNot { entry ->
            Triple(entry.name, entry.lat, entry.lng) == key
        }

        val updated = deduped.toMutableList()
        val existing = currentItems.firstOrNull { entry ->
            Triple(entry.name, entry.lat, entry.lng) == key
        }
        // An earlier entry with useCount 3 gives 4; a new place gives 1.
        val nextCount = (existing?.useCount ?: 0) + 1
        updated.add(
            0,
            HistoryItem(
                name = item.name,
                address = item.address,
                lat = item.lat,
                lng = item.lng,
                lastUsedAt = System.currentTimeMillis(),
                useCount = nextCount,
                source = item.source,
            )
        )
        // With 50 stored and one new entry the list holds 51, and take keeps the first 50,
        // dropping the entry at the end.
        prefs[repo.historyKey] = repo.json.encodeToString(
            ListSerializer(HistoryItem.serializer()),
            updated.take(repo.maxHistorySize)
        )
    }
}
