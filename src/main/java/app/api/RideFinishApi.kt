/*
 * Retrofit declarations that drive a ride on the server. Start posts a request and yields a
 * StartRideResponse. Pause, resume, track points and finish each take the rideId Long as a path
 * segment. The pending-orders sync is keyed by no ride.
 */
package app.api

import com.valvivio.novuto.core.network.dto.ApiResponse
import com.valvivio.novuto.core.network.dto.DevicePendingOrdersSyncRequest
import com.valvivio.novuto.core.network.dto.EmptyData
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import com.valvivio.novuto.core.network.dto.StartRideRequest
import com.valvivio.novuto.core.network.dto.StartRideResponse
import com.valvivio.novuto.core.network.dto.TelemetryBatchResponse
import com.valvivio.novuto.core.network.dto.UploadTrackPointsRequest
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Ride state and finish endpoints; rideId is the ride's business id.
 *
 * POST /api/ride/start, /api/ride/{rideId}/pause, /api/ride/{rideId}/resume,
 * /api/ride/{rideId}/track-points, /api/ride/{rideId}/finish, /api/ride/device/pending-orders
 */
interface RideFinishApi {
    @POST("api/ride/start")
    suspend fun start(@Body request: StartRideRequest): ApiResponse<StartRideResponse>

    /**
     * Pause and resume send no body; the rideId in the path is all they carry.
     */
    @POST("api/ride/{rideId}/pause")
    suspend fun pause(@Path("rideId") rideId: Long): ApiResponse<EmptyData>

    @POST("api/ride/{rideId}/resume")
    suspend fun resume(@Path("rideId") rideId: Long): ApiResponse<EmptyData>

    /**
     * Replies with a TelemetryBatchResponse, the same type as the telemetry batch upload.
     */
    @POST("api/ride/{rideId}/track-points")
    suspend fun uploadTrackPoints(
        @Path("rideId") rideId: Long,
        @Body request: UploadTrackPointsRequest,
    ): ApiResponse<TelemetryBatchResponse>

    @POST("api/ride/{rideId}/finish")
    suspend fun finish(@Path("rideId") rideId: Long, @Body request: FinishRideRequest): ApiResponse<EmptyData>

    /**
     * Not keyed by a ride; the request body alone says what to sync.
     */
    @POST("api/ride/device/pending-orders")
    suspend fun syncDevicePendingOrders(@Body request: DevicePendingOrdersSyncRequest): ApiResponse<EmptyData>
}
