/*
 * Retrofit declaration of the profile-completion call, which suspends until the server replies.
 */
package app.api

import com.valvivio.novuto.core.network.dto.ApiResponse
import com.valvivio.novuto.core.network.dto.AppUserProfileDto
import com.valvivio.novuto.core.network.dto.ProfileCompleteRequest
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Profile endpoints of the logged-in user.
 *
 * POST /api/user/profile/complete
 */
interface ProfileApi {
    /**
     * Yields the profile as the server returns it after completion.
     */
    @POST("api/user/profile/complete")
    suspend fun complete(@Body request: ProfileCompleteRequest): ApiResponse<AppUserProfileDto>
}
