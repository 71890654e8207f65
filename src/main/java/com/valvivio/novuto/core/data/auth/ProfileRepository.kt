/*
 * Submits profile completion on the IO dispatcher and turns each outcome into an AccountResult.
 * The outcomes are a successful envelope with data, an envelope-level business failure, an HTTP
 * error with the backend's msg, an I/O failure, or any other exception.
 */
package com.valvivio.novuto.core.data.auth

import kotlinx.serialization.json.Json
import app.api.ProfileApi
import result.AccountResult
import result.AppResultFailure
import result.AppResultSuccess
import com.valvivio.novuto.core.common.AppError
import com.valvivio.novuto.core.network.dto.ProfileCompleteRequest
import com.valvivio.novuto.core.network.dto.SpringErrorBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException

/**
 * 補完會員資料：成功時回傳 [com.valvivio.novuto.core.network.dto.AppUserProfileDto]。
 */
class ProfileRepository(
    private val profileApi: ProfileApi,
    private val json: Json,
) {
    suspend fun completeProfile(
        request: ProfileCompleteRequest,
    ): AccountResult = withContext(Dispatchers.IO) {
        try {
            val response = profileApi.complete(request)
            val session = response.data
            // A success flag with null data still counts as a failure, reported with the
            // envelope's code and msg.
            if (response.isSuccess && session != null) {
                AppResultSuccess(session)
            } else {
                AppResultFailure(
                    AppError.businessError(response.code, response.msg)
                )
            }
        } catch (p: HttpException) {
            // Uses the HTTP status as the code; the message is null when the error body is absent
            // or cannot be parsed.
            AppResultFailure(
                AppError.businessError(p.code(), parseBackendErrorMsg(p))
            )
        } catch (n: IOException) {
            AppResultFailure(AppError.networkError(n))
        } catch (e: Exception) {
            AppResultFailure(AppError.unknownError(e))
        }
    }

    /** 從 HTTP 錯誤的 error body 解析後端的 msg。 */
    private fun parseBackendErrorMsg(p: HttpException): String? =
        runCatching {
            // A missing response or error body gives null, and any decoding failure is also turned
            // into null by getOrNull.
            val raw = p.response()?.errorBody()?.string() ?: return@runCatching null
            json.decodeFromString(SpringErrorBody.serializer(), raw).msg
        }.getOrNull()
}
