/*
 * Runs account operations: binding a phone, sending a bind code, setting a password and aborting
 * registration. Each public method switches to Dispatchers.IO and first calls ensureAccessToken,
 * which fills AuthTokenHolder from the stored AuthDataStore session when the holder has no token.
 * It then calls AccountApi and wraps the outcome in AppResultSuccess or AppResultFailure. Thrown
 * errors are turned into AppError values. HttpException goes through mapHttp, which reads msg from
 * a SpringErrorBody JSON error body.
 */
package com.valvivio.novuto.core.data.auth

import kotlinx.serialization.json.Json
import android.util.Log
import app.api.AccountApi
import com.valvivio.novuto.core.common.AppError
import com.valvivio.novuto.core.network.dto.BindPhoneCodeRequest
import com.valvivio.novuto.core.network.dto.BindPhoneRequest
import com.valvivio.novuto.core.network.dto.SetPasswordRequest
import com.valvivio.novuto.core.network.dto.SpringErrorBody
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import result.AccountResult
import result.AppResultFailure
import result.AppResultSuccess
import retrofit2.HttpException

/**
 * 账号流程仓储。
 *
 * 各方法在 [Dispatchers.IO] 上调用接口，并把 HttpException/IOException/其他异常统一映射成失败结果。
 * 调用接口前先 [ensureAccessToken]：若 [AuthTokenHolder] 为空，则从 [AuthDataStore] 会话读回
 * accessToken/refreshToken 并回写 holder。
 *
 * 错误：HttpException(401/424) -> AppError.Business(401/424, msg)，msg 为空时使用“登录已失效”文案；
 * 其他 HTTP 错误按业务错误映射。
 */
class AccountRepository(
    private val accountApi: AccountApi,
    private val authDataStore: AuthDataStore,
    private val authTokenHolder: AuthTokenHolder,
    private val json: Json,
) {

    /**
     * Used only as the log tag in the catch-all Exception branches.
     */
    companion object {
        private const val TAG = "AccountRepository"
    }

    /**
     * 确保 [authTokenHolder] 已有可用 accessToken；缺失时从 DataStore 会话回填并 update。
     * 读取会话失败时不抛出，按无会话处理。
     */
    private suspend fun ensureAccessToken() {
        val current = authTokenHolder.accessToken
        // A blank token counts as missing, just like null, so DataStore is read only when the
        // holder has nothing usable.
        if (!current.isNullOrBlank()) return
        // first() reads only the current session value. Any failure while reading becomes null
        // instead of propagating.
        val session = runCatching { authDataStore.getSession().first() }.getOrNull()
        // When there is no session, the holder is updated with two nulls. Callers are not stopped
        // here; only setPassword checks the token again afterwards.
        authTokenHolder.update(session?.accessToken, session?.refreshToken)
    }

    private fun mapHttp(e: HttpException): AppError {
        val msg = parseMsg(e)
        return when (e.code()) {
            // For example, a 424 whose body has a blank or missing msg becomes Business(424) with
            // the fixed re-login text. Any other code, such as 500, passes msg through to
            // businessError unchanged.
            401, 424 -> AppError.Business(
                e.code(),
                msg?.takeIf { it.isNotBlank() } ?: "登录已失效，请重新登录",
            )
            else -> AppError.businessError(e.code(), msg)
        }
    }

    /** 从 HTTP 错误体里解出 msg；忽略解析异常。 */
    private fun parseMsg(e: HttpException): String? = runCatching {
        // If there is no error body, the elvis return leaves parseMsg with null at once. Malformed
        // JSON is caught by runCatching and also gives null.
        json.decodeFromString(
            SpringErrorBody.serializer(),
            e.response()?.errorBody()?.string() ?: return null,
        ).msg
    }.getOrNull()

    /**
     * 绑定手机。
     * 成功且带有数据时返回成功结果，否则按业务错误返回。
     */
    suspend fun bindPhone(phone: String, code: String): AccountResult = withContext(Dispatchers.IO) {
        ensureAccessToken()
        try {
            val response = accountApi.bindPhone(BindPhoneRequest(phone = phone, code = code))
            val data = response.data
            // Both checks must pass. A successful response with null data still becomes a failure
            // built from the response's own code and msg.
            if (response.isSuccess && data != null) {
                AppResultSuccess(data)
            } else {
                AppResultFailure(AppError.businessError(response.code, response.msg))
            }
        } catch (e: HttpException) {
            AppResultFailure(mapHttp(e))
        } catch (e: IOException) {
            AppResultFailure(AppError.networkError(e))
        } catch (e: Exception) {
            Log.e(TAG, "bindPhone failed", e)
            AppResultFailure(AppError.unknownError(e))
        }
    }

    /**
     * 发送绑定验证码。
     * 响应 code 为 0 或 -2 时均视为成功。
     */
    suspend fun sendBindPhoneCode(phone: String): AccountResult = withContext(Dispatchers.IO) {
        ensureAccessToken()
        try {
            val response = accountApi.sendBindPhoneCode(BindPhoneCodeRequest(phone = phone))
            // Only the response code is checked here, not isSuccess. Code 0 or -2 gives
            // AppResultSuccess(Unit), while any other code, for example 1, gives a business
            // failure.
            when (response.code) {
                0, -2 -> AppResultSuccess(Unit)
                else -> AppResultFailure(AppError.businessError(response.code, response.msg))
            }
        } catch (e: HttpException) {
            AppResultFailure(mapHttp(e))
        } catch (e: IOException) {
            AppResultFailure(AppError.networkError(e))
        } catch (e: Exception) {
            Log.e(TAG, "sendBindPhoneCode failed", e)
            // 未知异常映射后的 code 为 0 或 -2 时同样视为成功。
            val err = AppError.unknownError(e)
            // Applies the same 0 or -2 rule to the code of the mapped unknown error. Any other
            // code returns that error as a failure.
            if (err.code == 0 || err.code == -2) AppResultSuccess(Unit) else AppResultFailure(err)
        }
    }

    /**
     * 设置新密码。
     * [oldPassword] 原样随请求发送。
     */
    suspend fun setPassword(
        newPassword: String,
        confirmPassword: String,
        oldPassword: String? = null,
    ): AccountResult =
        withContext(Dispatchers.IO) {
            ensureAccessToken()
            // 仍没有 access 时直接返回“登录失效”，不发请求。
            if (authTokenHolder.accessToken.isNullOrBlank()) {
                return@withContext AppResultFailure(
                    AppError.Business(401, "登录已失效，请重新登录")
                )
            }
            try {
                val response = accountApi.setPassword(
                    SetPasswordRequest(
                        oldPassword = oldPassword,
                        newPassword = newPassword,
                        confirmPassword = confirmPassword,
                    )
                )
                // No response data is needed here; the isSuccess flag alone decides the result.
                if (response.isSuccess) {
                    AppResultSuccess(Unit)
                } else {
                    AppResultFailure(AppError.businessError(response.code, response.msg))
                }
            } catch (e: HttpException) {
                AppResultFailure(mapHttp(e))
            } catch (e: IOException) {
                AppResultFailure(AppError.networkError(e))
            } catch (e: Exception) {
                Log.e(TAG, "setPassword failed", e)
                AppResultFailure(AppError.unknownError(e))
            }
        }

    /** 放弃注册。 */
    suspend fun underageAbort(): AccountResult = withContext(Dispatchers.IO) {
        ensureAccessToken()
        try {
            // The request carries no body. The call relies only on the access token loaded by
            // ensureAccessToken.
            val response = accountApi.underageAbort()
            if (response.isSuccess) {
                AppResultSuccess(Unit)
            } else {
                AppResultFailure(AppError.businessError(response.code, response.msg))
            }
        } catch (e: HttpException) {
            AppResultFailure(mapHttp(e))
        } catch (e: IOException) {
            AppResultFailure(AppError.networkError(e))
        } catch (e: Exception) {
            Log.e(TAG, "underageAbort failed", e)
            AppResultFailure(AppError.unknownError(e))
        }
    }
}
