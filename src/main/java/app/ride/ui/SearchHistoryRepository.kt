/*
 * Stores the search history as one JSON string in its own DataStore and exposes it as a flow of
 * decoded items.
 */
package app.ride.ui

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 搜索历史仓库
 */
class SearchHistoryRepository(ctx: Context) {
    val dataStore: DataStore<Preferences> = ctx.searchHistoryDataStore
    @JvmField internal val historyKey = stringPreferencesKey("items_json")
    /**
     * ignoreUnknownKeys lets stored entries with fields HistoryItem lacks still decode.
     */
    val json: Json = Json { ignoreUnknownKeys = true }
    val maxHistorySize: Int = 50

    /** 历史记录流（无数据时返回空列表） */
    val historyFlow: Flow<List<HistoryItem>> = dataStore.data.map { prefs ->
        val raw = prefs[historyKey] ?: return@map emptyList()
        // A stored value that fails to decode yields an empty list rather than an error in the
        // flow.
        runCatching {
            json.decodeFromString(ListSerializer(HistoryItem.serializer()), raw)
        }.getOrNull() ?: emptyList()
    }
}
