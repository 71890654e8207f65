package app.ride.ui

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// 搜索历史扩展属性
val Context.searchHistoryDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "novuto_search_history"
)
