/*
 * Refreshes the access token synchronously and keeps three places in step: the in-memory
 * AuthTokenHolder, the persisted session in AuthDataStore, and the token listener reached through
 * the notifier. The refresh token comes from the holder, or from the store when the holder has
 * none. It is POSTed to the refresh endpoint and the ApiResponse envelope is decoded. On success
 * the session is saved first and the listener is told afterwards, on the main thread. Both the
 * HTTP call and the store reads block the calling thread.
 */
package com.valvivio.novuto.core.data.auth

import android.os.Looper
import app.net.AuthBridge
import app.net.TokenSyncListener
import app.session.MainThreadSessionExpiredHandler
import kotlinx.serialization.json.Json
import com.valvivio.novuto.core.network.dto.ApiResponse
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import com.valvivio.novuto.core.network.dto.TokenRefreshRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [AuthBridge] 的實作：
 * - 從 [AuthTokenHolder]／[AuthDataStore] 取 refresh token
 * - 直接呼叫 `/api/user/auth/token/refresh`
 * - 成功後更新 [AuthTokenHolder]、持久化 session、通知 token 同步監聽者
 */
class AuthSessionBridgeImpl(
    private val authTokenHolder: AuthTokenHolder,
    private val authDataStore: AuthDataStore,
    private val okHttpClient: OkHttpClient,
    private val backendUrl: String,
    private val json: Json,
    private val tokenSyncNotifier: TokenSyncListener,
) : AuthBridge {

    /** 取目前的 access token。 */
    override fun currentAccessToken(): String? = authTokenHolder.accessToken

    /**
     * Returns true only when the HTTP status is successful, the body is non-blank, and the
     * envelope reports success with a non-blank access token. Each return false inside leaves the
     * whole method, and any thrown exception becomes false through getOrDefault.
     */
    override fun tryRefreshBlocking(): Boolean {
        val refreshToken = resolveRefreshToken() ?: return false
        return runCatching {
            val bodyJson = json.encodeToString(
                com.valvivio.novuto.core.network.dto.TokenRefreshRequest.serializer(),
                com.valvivio.novuto.core.network.dto.TokenRefreshRequest(refreshToken = refreshToken),
            )
            // Trimming the trailing slash makes a base of either "host/" or "host" produce exactly
            // one slash before the path.
            val url = backendUrl.trimEnd('/') + "/api/user/auth/token/refresh"

            val request = Request.Builder()
                .url(url)
                .method("POST", bodyJson.toRequestBody(JSON_MEDIA))
                .header("Content-Type", "application/json; charset=utf-8")
                .build()
            okHttpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val raw = resp.body?.string().orEmpty()
                if (raw.isBlank()) return false

                val parsed = json.decodeFromString(
                    ApiResponse.serializer(AuthSessionDto.serializer()),
                    raw,
                )
                val data = parsed.data
                val newAccess = data?.accessToken
                if (!parsed.isSuccess || newAccess.isNullOrBlank()) return false
                // A null or blank refresh token in the reply falls back to the one just sent, so
                // the stored refresh token stays unchanged.
                val newRefresh = data.refreshToken?.ifBlank { refreshToken } ?: refreshToken

                persistRefreshedSession(data.copy(accessToken = newAccess, refreshToken = newRefresh))
                // 已在主執行緒就直接通知，否則 post 到主執行緒
                val notifier = tokenSyncNotifier as MainThreadSessionExpiredHandler
                val tokenListener = notifier.tokenListener
                val tokenState = notifier.tokenState
                val syncTask = Runnable { tokenListener.onTokensChanged(tokenState, newAccess, newRefresh) }
                // Runs the listener inline when already on the main looper; otherwise it is posted
                // to the notifier's main handler and runs later.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    syncTask.run()
                } else {
                    notifier.mainHandler.post(syncTask)
                }
                return true
            }
        }.getOrDefault(false)
    }

    private fun persistRefreshedSession(data: AuthSessionDto) {
        authTokenHolder.update(access = data.accessToken, refresh = data.refreshToken)
        // 保留既有 session 的 `phone`，一併寫回 DataStore
        runBlocking {
            // Carries over the phone from the stored session, or an empty string when none is
            // stored, since saveSession takes it separately from the reply.
            val existingPhone = authDataStore.getSession().first()?.phone.orEmpty()
            authDataStore.saveSession(data, phone = existingPhone)
        }
    }

    private fun resolveRefreshToken(): String? {
        // The DataStore is read only when the holder has no non-blank refresh token. A token found
        // there is written back into the holder, with its current access token unchanged.
        authTokenHolder.refreshToken?.takeIf { it.isNotBlank() }?.let { return it }
        // holder 沒有時，同步讀 DataStore 並回填 holder
        return runBlocking {
            authDataStore.getSession().first()?.refreshToken?.takeIf { it.isNotBlank() }
                ?.also { authTokenHolder.update(access = authTokenHolder.accessToken, refresh = it) }
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
