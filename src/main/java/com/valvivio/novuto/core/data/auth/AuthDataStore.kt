/*
 * Keeps the login session in a Preferences DataStore and keeps the in-memory token holder in step
 * with it. saveSession and clear each update the token holder first and then edit the stored
 * preferences. getSession reads the same store as a Flow, so collectors see each later save or
 * clear. A session counts as present only while its access token is non-blank.
 */
package com.valvivio.novuto.core.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persisted authentication state. Saving or clearing a session also updates
 * the in-process [AuthTokenHolder].
 */
class AuthDataStore(
    @ApplicationContext private val context: Context,
    private val authTokenHolder: AuthTokenHolder,
) {
    private val dataStore = context.authDataStore

    fun getSession(): Flow<AuthSession?> = dataStore.data.map { prefs ->
        val access = prefs[KEY_ACCESS_TOKEN]
        // A missing or blank access token yields null even when other keys remain stored; a
        // missing expiry reads as 0.
        if (access.isNullOrBlank()) null
        else AuthSession(
            accessToken = access,
            refreshToken = prefs[KEY_REFRESH_TOKEN],
            userId = prefs[KEY_USER_ID],
            expiresAt = prefs[KEY_EXPIRES_AT] ?: 0L,
            phone = prefs[KEY_PHONE],
        )
    }

    suspend fun saveSession(dto: AuthSessionDto, phone: String) {
        authTokenHolder.update(dto.accessToken, dto.refreshToken)
        // Null token or user id fields skip their write, leaving any earlier saved value in place,
        // while expiry and phone are written on every save.
        dataStore.edit { prefs ->
            dto.accessToken?.let { prefs[KEY_ACCESS_TOKEN] = it }
            dto.refreshToken?.let { prefs[KEY_REFRESH_TOKEN] = it }
            dto.userId?.let { prefs[KEY_USER_ID] = it.toLong() }
            // Missing or non-positive lifetimes fall back to the default.
            val ttlSeconds = dto.expiresIn?.takeIf { it > 0 } ?: DEFAULT_EXPIRES_IN_SECONDS
            // Expiry is stored as absolute wall-clock milliseconds: expiresIn 3600 gives now plus
            // 3,600,000, and the fallback adds 604,800 seconds.
            prefs[KEY_EXPIRES_AT] = System.currentTimeMillis() + ttlSeconds * 1_000L
            prefs[KEY_PHONE] = phone
        }
    }

    suspend fun clear() {
        authTokenHolder.clear()
        dataStore.edit { it.clear() }
    }

    companion object {
        private const val DEFAULT_EXPIRES_IN_SECONDS = 7L * 24 * 3_600 // 7 days
        private val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        private val KEY_USER_ID = longPreferencesKey("user_id")
        private val KEY_EXPIRES_AT = longPreferencesKey("expires_at")
        private val KEY_PHONE = stringPreferencesKey("phone")

        /**
         * The delegate keeps one DataStore per file name in the process, shared by every instance
         * of this class.
         */
        private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "novuto_auth")
    }
}
