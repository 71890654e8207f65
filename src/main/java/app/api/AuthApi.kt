/*
 * Retrofit declarations that lead to a session: code requests, four login routes, password reset
 * and token refresh. Each one suspends until the reply and yields the ApiResponse envelope. Every
 * login route and the refresh yield an AuthSessionDto, so their callers can treat the result the
 * same way. The SMS and email routes each have a code call beside their login call.
 */
package app.api

import com.valvivio.novuto.core.network.dto.ApiResponse
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import com.valvivio.novuto.core.network.dto.EmailCodeRequest
import com.valvivio.novuto.core.network.dto.EmailLoginRequest
import com.valvivio.novuto.core.network.dto.EmptyData
import com.valvivio.novuto.core.network.dto.PwdLoginRequest
import com.valvivio.novuto.core.network.dto.ResetPasswordRequest
import com.valvivio.novuto.core.network.dto.SmsCodeRequest
import com.valvivio.novuto.core.network.dto.SmsLoginRequest
import com.valvivio.novuto.core.network.dto.TokenRefreshRequest
import com.valvivio.novuto.core.network.dto.WxLoginRequest
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Login, code and token endpoints; these go out without an Authorization header.
 *
 * POST /api/user/auth/sms/code, /api/user/auth/sms/login, /api/user/auth/pwd/login,
 * /api/user/auth/pwd/reset, /api/user/auth/email/code, /api/user/auth/email/login,
 * /api/user/auth/wx/login, /api/user/auth/token/refresh
 */
interface AuthApi {
    /**
     * Asks only for a code to be sent, so the data is EmptyData.
     */
    @POST("api/user/auth/sms/code")
    suspend fun sendSmsCode(@Body request: SmsCodeRequest): ApiResponse<EmptyData>

    @POST("api/user/auth/sms/login")
    suspend fun smsLogin(@Body request: SmsLoginRequest): ApiResponse<AuthSessionDto>

    @POST("api/user/auth/pwd/login")
    suspend fun pwdLogin(@Body request: PwdLoginRequest): ApiResponse<AuthSessionDto>

    /**
     * Yields no session, so a reset on its own leaves the user logged out.
     */
    @POST("api/user/auth/pwd/reset")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ApiResponse<EmptyData>

    @POST("api/user/auth/email/code")
    suspend fun sendEmailCode(@Body request: EmailCodeRequest): ApiResponse<EmptyData>

    @POST("api/user/auth/email/login")
    suspend fun emailLogin(@Body request: EmailLoginRequest): ApiResponse<AuthSessionDto>

    @POST("api/user/auth/wx/login")
    suspend fun wxLogin(@Body request: WxLoginRequest): ApiResponse<AuthSessionDto>

    /**
     * Returns a whole new AuthSessionDto, the same type the logins yield, rather than a bare
     * token.
     */
    @POST("api/user/auth/token/refresh")
    suspend fun refreshToken(@Body request: TokenRefreshRequest): ApiResponse<AuthSessionDto>
}
