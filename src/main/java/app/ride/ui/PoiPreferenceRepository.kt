/*
 * Holds the privacy-mode flag in the preference DataStore and exposes it as a flow that reads
 * false whenever the key has never been written.
 */
package app.ride.ui

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 偏好设置仓库 — 管理隐私模式开关
 *
 * @param ctx 应用上下文
 */
class PoiPreferenceRepository(ctx: Context) {
    val dataStore: DataStore<Preferences> = ctx.poiPreferenceDataStore
    @JvmField internal val privacyModeKey = booleanPreferencesKey("privacy_mode")

    /** 隐私模式开关状态流 */
    val privacyModeFlow: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[privacyModeKey] ?: false
    }
}
