/*
 * Retrofit declarations of the logged-in user's account calls. Each one suspends until the server
 * replies and yields the ApiResponse envelope. The paths are relative, so they resolve against the
 * client's base URL.
 */
package app.api

import com.valvivio.novuto.core.network.dto.ApiResponse
import com.valvivio.novuto.core.network.dto.AppUserProfileDto
import com.valvivio.novuto.core.network.dto.BindPhoneCodeRequest
import com.valvivio.novuto.core.network.dto.BindPhoneRequest
import com.valvivio.novuto.core.network.dto.EmptyData
import com.valvivio.novuto.core.network.dto.SetPasswordRequest
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Account endpoints of the logged-in user.
 *
 * POST /api/user/account/phone/code, /api/user/account/phone/bind, /api/user/account/password,
 * /api/user/account/underage/abort
 */
interface AccountApi {
    @POST("api/user/account/phone/code")
    suspend fun sendBindPhoneCode(@Body request: BindPhoneCodeRequest): ApiResponse<EmptyData>

    /**
     * Only this call returns the profile as the server now holds it; the other three carry
     * EmptyData.
     */
    @POST("api/user/account/phone/bind")
    suspend fun bindPhone(@Body request: BindPhoneRequest): ApiResponse<AppUserProfileDto>

    @POST("api/user/account/password")
    suspend fun setPassword(@Body request: SetPasswordRequest): ApiResponse<EmptyData>

    /**
     * No request body; the path alone selects the action.
     */
    @POST("api/user/account/underage/abort")
    suspend fun underageAbort(): ApiResponse<EmptyData>
}
