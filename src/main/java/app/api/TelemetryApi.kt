package app.api

import com.valvivio.novuto.core.network.dto.ApiResponse
import com.valvivio.novuto.core.network.dto.TelemetryBatchRequest
import com.valvivio.novuto.core.network.dto.TelemetryBatchResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Device telemetry upload (ride points, device status, flash records).
 *
 * POST /api/telemetry/batch
 */
interface TelemetryApi {
    @POST("api/telemetry/batch")
    suspend fun postBatch(@Body request: TelemetryBatchRequest): ApiResponse<TelemetryBatchResponse>
}
