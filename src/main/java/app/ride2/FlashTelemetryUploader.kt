/*
 * Uploads stored flash telemetry rows to the telemetry API and settles each batch in the
 * repository. Rows the API accepts are deleted, and rows that are rejected or fail are rescheduled
 * with the current time. syncDevice takes every due row, keeps those of one device and sends them
 * in chunks of BATCH_SIZE, one after another, through uploadBatch while adding up the rows that
 * failed.
 */
package app.ride2

import app.api.TelemetryApi
import app.time.TimeProvider
import com.valvivio.novuto.core.data.telemetry.DeviceFlashTelemetryEntity
import com.valvivio.novuto.core.data.telemetry.FlashTelemetryRepository
import com.valvivio.novuto.core.network.dto.TelemetryBatchRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CancellationException

class FlashTelemetryUploader(
    private val flashTelemetryRepository: FlashTelemetryRepository,
    private val telemetryApi: TelemetryApi,
    private val json: Json,
    private val timeProvider: TimeProvider
) {
    suspend fun uploadBatch(batch: List<DeviceFlashTelemetryEntity>): Boolean {
        return try {
            // An empty batch makes first() throw, and the generic catch turns that into a retry
            // call with no keys and a false result.
            val deviceSn = batch.first().deviceSn
            val points = batch.map { row ->
                json.parseToJsonElement(row.payloadJson).jsonObject
            }
            val response = telemetryApi.postBatch(
                TelemetryBatchRequest(null, deviceSn, "ride_point", points)
            )
            // A response code of 0 is the only outcome that deletes the rows.
            if (response.code == 0) {
                flashTelemetryRepository.delete(batch.map { it.key })
                true
            } else {
                flashTelemetryRepository.scheduleRetry(batch.map { it.key }, timeProvider.epochMillis())
                false
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            flashTelemetryRepository.scheduleRetry(batch.map { it.key }, timeProvider.epochMillis())
            false
        }
    }

    suspend fun syncDevice(deviceSn: String): UploadResult {
        // Int.MAX_VALUE asks for every due row; the device filter runs afterwards, in memory.
        val batches = flashTelemetryRepository.due(Int.MAX_VALUE, timeProvider.epochMillis())
            .filter { it.deviceSn == deviceSn }
            .chunked(BATCH_SIZE)
        // Failures count rows, not batches: 1,200 due rows give chunks of 500, 500 and 200, and if
        // only the second fails, failures is 500 and success is false.
        val failures = batches.sumOf { batch ->
            if (uploadBatch(batch)) 0 else batch.size
        }
        return UploadResult(success = failures == 0, failures = failures)
    }

    private companion object {
        const val BATCH_SIZE = 500
    }
}
