/*
 * Retrofit declarations for the device calls. Bind posts a request body and yields a
 * DeviceCardResponse. The four calls keyed by sn put their argument into the {sn} path segment,
 * which Retrofit URL-encodes by default. Reads and the update all yield DeviceInfoResponse.
 */
package app.api

import com.valvivio.novuto.core.network.dto.ApiResponse
import com.valvivio.novuto.core.network.dto.DeviceBindRequest
import com.valvivio.novuto.core.network.dto.DeviceCardResponse
import com.valvivio.novuto.core.network.dto.DeviceInfoResponse
import com.valvivio.novuto.core.network.dto.DeviceInfoUpdateRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Device endpoints: binding, bind status and the device's calibration/mount/bike flags.
 *
 * POST /api/device/bind; GET /api/device/{sn}/status, /api/device/{sn}/bind-info,
 * /api/device/{sn}; PUT /api/device/{sn}
 */
interface CalibrationApi {
    /**
     * The only device call without an sn in its path.
     */
    @POST("api/device/bind")
    suspend fun bind(@Body request: DeviceBindRequest): ApiResponse<DeviceCardResponse>

    @GET("api/device/{sn}/status")
    suspend fun fetchStatus(@Path("sn") sn: String): ApiResponse<DeviceInfoResponse>

    @GET("api/device/{sn}/bind-info")
    suspend fun fetchBindInfo(@Path("sn") sn: String): ApiResponse<DeviceInfoResponse>

    /**
     * Same response type as status and bind-info; the three GETs differ only in their path.
     */
    @GET("api/device/{sn}")
    suspend fun getDeviceInfo(@Path("sn") sn: String): ApiResponse<DeviceInfoResponse>

    /**
     * Same path as the GET above, with the changes in the body; yields the device info as the
     * server returns it.
     */
    @PUT("api/device/{sn}")
    suspend fun updateDeviceInfo(
        @Path("sn") sn: String,
        @Body request: DeviceInfoUpdateRequest,
    ): ApiResponse<DeviceInfoResponse>
}
