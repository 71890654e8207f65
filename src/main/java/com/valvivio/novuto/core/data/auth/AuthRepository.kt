/*
 * Wraps the auth API calls for sending email and SMS codes, logging in by SMS, password, email or
 * WeChat code, resetting a password and refreshing a session. Each network call runs on
 * Dispatchers.IO and returns an AppResult. HttpException becomes a business error with the HTTP
 * status and a message parsed from the error body, IOException becomes a network error, and any
 * other Exception becomes an unknown error. Login responses pass through handleSession or
 * handleEmailSession, which write the session to AuthDataStore or, when persistence is off, only
 * to AuthTokenHolder. refreshSession reads both stores to pick a refresh token before calling the
 * API.
 */
package com.valvivio.novuto.core.data.auth

import com.valvivio.novuto.core.common.AppError
import com.valvivio.novuto.core.network.dto.ApiResponse
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import com.valvivio.novuto.core.network.dto.EmailCodeRequest
import com.valvivio.novuto.core.network.dto.EmailLoginRequest
import com.valvivio.novuto.core.network.dto.PwdLoginRequest
import com.valvivio.novuto.core.network.dto.ResetPasswordRequest
import com.valvivio.novuto.core.network.dto.SmsCodeRequest
import com.valvivio.novuto.core.network.dto.SmsLoginRequest
import com.valvivio.novuto.core.network.dto.SpringErrorBody
import com.valvivio.novuto.core.network.dto.TokenRefreshRequest
import com.valvivio.novuto.core.network.dto.WxLoginRequest
import retrofit2.HttpException
import kotlinx.serialization.json.Json
import result.AppResult
import app.api.AuthApi
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Holds no session state itself; it lives in authDataStore and authTokenHolder, and json is used
 * only to decode HTTP error bodies.
 */
class AuthRepository(
    private val authApi: AuthApi,
    private val authDataStore: AuthDataStore,
    private val authTokenHolder: AuthTokenHolder,
    private val json: Json,
) {
    /**
     * Requests an email code. Response code 0 and code -2 both count as
     * sent; any other code surfaces as a business error carrying the
     * body's `msg`.
     */
    suspend fun sendEmailCode(
        email: String,
        password: String? = null,
        confirmPassword: String? = null,
    ): AppResult<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = authApi.sendEmailCode(
                EmailCodeRequest(email, password, confirmPassword),
            )
            acceptSendCode(resp)
        } catch (e: HttpException) {
            // The HTTP status, not a body code, becomes the business error code, so a 400 reply
            // gives businessError(400, msg); msg is null if the body can't be decoded.
            AppResult.Failure(
                AppError.businessError(e.code(), parseBackendErrorMsg(e)),
            )
        } catch (e: IOException) {
            AppResult.Failure(AppError.networkError(e))
        } catch (e: Exception) {
            acceptSendCodeCatch(e)
        }
    }

    /**
     * Only the body code is checked here, while isSuccess and data are ignored; for example a body
     * code of 5 gives Failure(businessError(5, msg)).
     */
    private fun acceptSendCode(response: ApiResponse<*>): AppResult<Unit> = when (response.code) {
        0,
        -2,
        -> AppResult.Success(Unit)
        else -> AppResult.Failure(AppError.businessError(response.code, response.msg))
    }

    /**
     * Maps an unexpected exception of a send-code call; when the resulting
     * error code is 0 or -2 the code still counts as sent.
     */
    private fun acceptSendCodeCatch(e: Exception): AppResult<Unit> {
        val fail = AppError.unknownError(e)
        if (fail.code == 0 || fail.code == -2) return AppResult.Success(Unit)
        return AppResult.Failure(fail)
    }

    /**
     * Uses the same error mapping as sendEmailCode, including the acceptance of codes 0 and -2 on
     * both the response and the catch-all path.
     */
    suspend fun sendSmsCode(phone: String): AppResult<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = authApi.sendSmsCode(SmsCodeRequest(phone))
            acceptSendCode(resp)
        } catch (e: HttpException) {
            AppResult.Failure(
                AppError.businessError(e.code(), parseBackendErrorMsg(e)),
            )
        } catch (e: IOException) {
            AppResult.Failure(AppError.networkError(e))
        } catch (e: Exception) {
            acceptSendCodeCatch(e)
        }
    }

    /**
     * Logs in with a phone and SMS code. With [persistSession] the session
     * is saved to the data store, otherwise only the token holder is updated.
     */
    suspend fun smsLogin(
        phone: String,
        code: String,
        agreementAccepted: Boolean,
        persistSession: Boolean = true,
    ): AppResult<AuthSessionDto> = withContext(Dispatchers.IO) {
        try {
            val resp = authApi.smsLogin(SmsLoginRequest(phone, code, agreementAccepted))
            // persistSession is passed on as persistSessionToDataStore, so false leaves the data
            // store untouched and fills only the in-memory holder.
            handleSession(resp, phone, persistSession)
        } catch (e: HttpException) {
            AppResult.Failure(
                AppError.businessError(e.code(), parseBackendErrorMsg(e)),
            )
        } catch (e: IOException) {
            AppResult.Failure(AppError.networkError(e))
        } catch (e: Exception) {
            AppResult.Failure(AppError.unknownError(e))
        }
    }

    /**
     * Logs in with a WeChat authorization code. A session that carries an
     * access token is stored; one without an access token is returned as is.
     *
     * `data == null` collapses to a business error.
     */
    suspend fun wxLogin(code: String, agreementAccepted: Boolean): AppResult<AuthSessionDto> =
        withContext(Dispatchers.IO) {
            try {
                val resp = authApi.wxLogin(WxLoginRequest(code, agreementAccepted))
                val data = resp.data
                // Unlike handleSession, a successful response with a blank access token still
                // returns Success here, and nothing is stored.
                if (resp.isSuccess && data != null) {
                    if (!data.accessToken.isNullOrBlank()) {
                        authTokenHolder.update(data.accessToken, data.refreshToken)
                        // A WeChat login supplies no phone, so the session is saved with an empty
                        // phone; both the holder and the store are written, unlike the persisting
                        // branch of handleSession.
                        authDataStore.saveSession(data, phone = "")
                    }
                    AppResult.Success(data)
                } else {
                    AppResult.Failure(
                        AppError.businessError(resp.code, resp.msg),
                    )
                }
            } catch (e: HttpException) {
                AppResult.Failure(AppError.businessError(e.code(), parseBackendErrorMsg(e)))
            } catch (e: IOException) {
                AppResult.Failure(AppError.networkError(e))
            } catch (e: Exception) {
                AppResult.Failure(AppError.unknownError(e))
            }
        }

    suspend fun clearSession() {
        // Clears only the data store; AuthTokenHolder keeps whatever tokens it holds, and this
        // runs on the caller's context.
        authDataStore.clear()
    }

    /**
     * Persists a session the same way `handleSession`'s success path does.
     */
    suspend fun persistSession(dto: AuthSessionDto, phone: String) {
        // Runs on the caller's context rather than Dispatchers.IO and leaves AuthTokenHolder
        // unchanged.
        authDataStore.saveSession(dto, phone)
    }

    suspend fun pwdLogin(
        phone: String,
        password: String,
        agreementAccepted: Boolean,
    ): AppResult<AuthSessionDto> = withContext(Dispatchers.IO) {
        try {
            val resp = authApi.pwdLogin(
                PwdLoginRequest(phone, password, agreementAccepted),
            )
            // handleSession's flag defaults to true, so a password login always writes to the data
            // store.
            handleSession(resp, phone)
        } catch (e: HttpException) {
            AppResult.Failure(AppError.businessError(e.code(), parseBackendErrorMsg(e)))
        } catch (e: IOException) {
            AppResult.Failure(AppError.networkError(e))
        } catch (e: Exception) {
            AppResult.Failure(AppError.unknownError(e))
        }
    }

    suspend fun emailLogin(
        email: String,
        code: String,
        agreementAccepted: Boolean,
    ): AppResult<AuthSessionDto> = withContext(Dispatchers.IO) {
        try {
            val resp = authApi.emailLogin(
                EmailLoginRequest(email, code, agreementAccepted),
            )
            // An email login has no phone, so handleEmailSession stores the session with an empty
            // phone.
            handleEmailSession(resp)
        } catch (e: HttpException) {
            AppResult.Failure(AppError.businessError(e.code(), parseBackendErrorMsg(e)))
        } catch (e: IOException) {
            AppResult.Failure(AppError.networkError(e))
        } catch (e: Exception) {
            AppResult.Failure(AppError.unknownError(e))
        }
    }

    /**
     * Resets the user's password with either phone + SMS code or
     * email + email code; a non-success response surfaces as a
     * [AppResult.Failure].
     */
    suspend fun resetPassword(
        phone: String? = null,
        email: String? = null,
        code: String,
        newPassword: String,
        confirmPassword: String,
    ): AppResult<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = authApi.resetPassword(
                ResetPasswordRequest(
                    phone = phone,
                    email = email,
                    code = code,
                    newPassword = newPassword,
                    confirmPassword = confirmPassword,
                ),
            )
            // Success here is decided by isSuccess alone, not by the 0 and -2 rule used for
            // sending codes.
            if (resp.isSuccess) {
                AppResult.Success(Unit)
            } else {
                AppResult.Failure(AppError.businessError(resp.code, resp.msg))
            }
        } catch (e: HttpException) {
            AppResult.Failure(AppError.businessError(e.code(), parseBackendErrorMsg(e)))
        } catch (e: IOException) {
            AppResult.Failure(AppError.networkError(e))
        } catch (e: Exception) {
            AppResult.Failure(AppError.unknownError(e))
        }
    }

    /**
     * Exchanges a refresh token for a new session. The refresh token held by
     * [AuthTokenHolder] is preferred over the persisted one; it is parked in
     * the holder before the call, and the new session is saved on success.
     */
    suspend fun refreshSession(): AppResult<AuthSessionDto> = withContext(Dispatchers.IO) {
        try {
            // first() takes one snapshot of the stored session, which may be null when nothing is
            // saved.
            val persistedSession = authDataStore.getSession().first()
            val tokenHolderRefresh = authTokenHolder.refreshToken?.takeUnless { it.isBlank() }
            // Blank tokens count as absent, so a blank holder token falls through to the persisted
            // one. When both are blank or null, the call returns a 401 business error without
            // making a request.
            val refreshToken = tokenHolderRefresh
                ?: persistedSession?.refreshToken?.takeUnless { it.isBlank() }
                ?: return@withContext AppResult.Failure(
                    AppError.businessError(401, "refresh token missing"),
                )
            // Only the refresh slot changes and the current access token is kept, so the holder
            // carries the chosen refresh token while the request is in flight.
            authTokenHolder.update(
                access = authTokenHolder.accessToken,
                refresh = refreshToken,
            )
            // The stored phone is carried into the new saved session; it is empty when no session
            // was stored.
            val phone = persistedSession?.phone.orEmpty()
            // The persistence flag defaults to true, so a refreshed session goes to the data
            // store. On a failed response the holder still keeps the refresh token set above.
            handleSession(
                authApi.refreshToken(TokenRefreshRequest(refreshToken = refreshToken)),
                phone = phone,
            )
        } catch (e: HttpException) {
            AppResult.Failure(AppError.businessError(e.code(), parseBackendErrorMsg(e)))
        } catch (e: IOException) {
            AppResult.Failure(AppError.networkError(e))
        } catch (e: Exception) {
            AppResult.Failure(AppError.unknownError(e))
        }
    }

    private suspend fun handleSession(
        resp: ApiResponse<AuthSessionDto>,
        phone: String,
        persistSessionToDataStore: Boolean = true,
    ): AppResult<AuthSessionDto> {
        val data = resp.data
        // All three must hold: success flag, non-null data and a non-blank access token. For
        // example, success with a blank token gives Failure with the response's code and msg.
        if (resp.isSuccess && data != null && !data.accessToken.isNullOrBlank()) {
            if (persistSessionToDataStore) {
                // With persistence on, only the data store is written and the token holder is not
                // updated here.
                authDataStore.saveSession(data, phone)
            } else {
                // Without persistence the tokens exist only in memory, in the holder.
                authTokenHolder.update(data.accessToken, data.refreshToken)
            }
            return AppResult.Success(data)
        }
        return AppResult.Failure(
            AppError.businessError(resp.code, resp.msg),
        )
    }

    private suspend fun handleEmailSession(
        resp: ApiResponse<AuthSessionDto>,
    ): AppResult<AuthSessionDto> {
        val data = resp.data
        // Applies the same acceptance test as handleSession with persistence on, but the phone is
        // always empty.
        if (resp.isSuccess && data != null && !data.accessToken.isNullOrBlank()) {
            authDataStore.saveSession(data, phone = "")
            return AppResult.Success(data)
        }
        return AppResult.Failure(
            AppError.businessError(resp.code, resp.msg),
        )
    }

    private fun parseBackendErrorMsg(e: HttpException): String? = try {
        // A missing response or error body yields null through the safe calls. Any read or decode
        // error is caught and also yields null, so callers get a business error with no message
        // instead of an exception.
        e.response()?.errorBody()?.string()?.let { raw ->
            json.decodeFromString(SpringErrorBody.serializer(), raw).msg
        }
    } catch (_: Throwable) {
        null
    }
}
