/*
 * Pushes a ride's pending work to the server in one pass that runs under a mutex. The pass goes in
 * a fixed order: a queued pause or resume for the current session, then the active session's
 * buffered points, then each due finish record from the outbox. A failed step returns RETRY at
 * once, so later steps wait for a later run. SUCCESS is returned only when every due finish record
 * has been completed or marked terminal. Finish outcomes go to the outbox as complete, markRetry
 * with exponential backoff, or markTerminal.
 */
package app.ride2

import app.net.ErrorContextProvider
import app.api.RideFinishApi as RideApi
import app.time.SystemTimeProvider
import app.time.TimeProvider
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxRepository
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import com.valvivio.novuto.core.data.telemetry.TelemetryRepository
import com.valvivio.novuto.core.network.HttpFailureDiagnostics
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json as JsonCodec
import retrofit2.HttpException

/**
 * connectivityState and errorContext are optional. When connectivityState is null, the
 * connectivity check is skipped. When errorContext is null, failure descriptions get a null token.
 */
class RideFinishSyncer(
    private val finishOutboxRepository: RideFinishOutboxRepository,
    private val telemetryRepository: TelemetryRepository,
    private val telemetryDao: TelemetryDao,
    private val rideApi: RideApi,
    private val json: JsonCodec,
    private val timeProvider: TimeProvider = SystemTimeProvider,
    private val flowLogger: RotatingFileLogger,
    private val connectivityState: NetworkCheckerHolder? = null,
    private val errorContext: ErrorContextProvider? = null,
) {
    /**
     * Callers of runLocked wait for any running pass to end, so two passes never process the same
     * outbox rows or session at the same time.
     */
    private val syncMutex = Mutex()

    /** The flow log, as RouteLambda kind 0 reads it. */
    val logger: RotatingFileLogger get() = flowLogger

    private companion object {
        /** Finish response codes meaning the ride is already finished on the
         *  server; these count as success rather than as a failure. */
        val conflictCodes = setOf(70011, 70012)
    }

    suspend fun runLocked(): SyncResult = syncMutex.withLock {
        performSync()
    }

    /**
     * Builds the stored and logged error text by handing the prefix, the exception and the current
     * access token (or null) to HttpFailureDiagnostics.
     */
    private fun describeFailure(prefix: String, throwable: Exception): String {
        val token = errorContext?.currentAccessToken()
        return HttpFailureDiagnostics.describe(throwable, token, prefix)
    }

    // I/O failures and HTTP 5xx responses are worth retrying later.
    internal fun isRetryable(throwable: Exception): Boolean {
        // Any other exception returns false, for example an HttpException with code 404 or a
        // serialization error. The caller then marks the record terminal instead of scheduling a
        // retry.
        return when (throwable) {
            is IOException -> true
            is HttpException -> throwable.code() in 500..599
            else -> false
        }
    }

    private suspend fun performSync(): SyncResult {
        val network = connectivityState
        // Returning RETRY before touching the DAO or the API leaves every pending item untouched
        // for the next attempt.
        if (network != null && !network.isConnected()) {
            flowLogger.log("停止骑行同步 | 网络未连接，跳过同步（待退避重试）")
            return SyncResult.RETRY
        }
        // One timestamp is taken per pass and is used by every flush, the due-finish query and
        // every backoff calculation below.
        val now = timeProvider.nowMillis()

        // Only an active or paused session that has a queued server action is sent here.
        telemetryDao.currentSession()
            ?.takeIf { it.status == "active" || it.status == "paused" }
            ?.takeIf { it.pendingServerAction != null }
            ?.let { session ->
                val action = requireNotNull(session.pendingServerAction)
                // Any action other than "pause" or "resume" gives a null response, which falls
                // into the RETRY branch.
                val response = when (action) {
                    "pause" -> rideApi.pause(session.businessId)
                    "resume" -> rideApi.resume(session.businessId)
                    else -> null
                }
                if (response?.isSuccess != true) {
                    flowLogger.log("骑行状态同步 | 服务端未确认，保留待同步状态 | rideId=${session.businessId}")
                    return SyncResult.RETRY
                }
                // The session is read again and the action is cleared only if it still matches the
                // one that was sent. A different action queued during the call therefore stays
                // pending.
                val currentSession = telemetryDao.session(session.businessId)
                if (currentSession?.pendingServerAction == action) {
                    telemetryDao.saveSession(currentSession.copy(pendingServerAction = null))
                }
                flowLogger.log("骑行状态同步 | 成功 | action=$action | rideId=${session.businessId}")
            }

        // The current session is read again because the step above may have just cleared
        // pendingServerAction, which lets points flush in the same pass.
        telemetryDao.currentSession()
            ?.takeIf { it.status == "active" || it.status == "paused" }
            ?.takeIf { it.pendingServerAction == null }
            ?.let { activeSession ->
                val batchResult = telemetryRepository.flushRidePoints(activeSession.businessId, now)
                // If any point batch is not accepted, the pass stops before the finish records, so
                // a finish is never sent while the active ride still holds unsent points.
                if (!batchResult.allAccepted) {
                    flowLogger.log(
                        "骑行数据同步 | 批量上传未完成，保留本地数据 | rideId=${activeSession.businessId}" +
                            (batchResult.lastFailureDetail?.let { " | lastFailure=$it" } ?: ""),
                    )
                    return SyncResult.RETRY
                }
            }

        // Holds the outbox records due as of now. They are handled in the order returned.
        val dueOperations = finishOutboxRepository.dueFinishes(now)
        flowLogger.log("停止骑行同步 | 开始处理 ${dueOperations.size} 条待同步记录")
        for (operation in dueOperations) {
            flowLogger.log("停止骑行同步 | rideId=${operation.businessId} | 解析 finish 请求")
            // A payload that cannot be decoded can never succeed, so it is marked terminal and the
            // loop moves on to the next record.
            val request = try {
                json.decodeFromString(FinishRideRequest.serializer(), operation.requestJson)
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so that the generic Exception catch below does not
                // swallow coroutine cancellation.
                throw throwable
            } catch (throwable: Exception) {
                val mark = describeFailure("Malformed finish payload", throwable)
                flowLogger.log("停止骑行同步 | finish 请求解析失败，标记终态 | $mark")
                finishOutboxRepository.markTerminal(operation.businessId, mark)
                continue
            }

            flowLogger.log("停止骑行同步 | 调用批量上传接口 flushRidePoints | rideId=${operation.businessId}")
            // Points are flushed before finish. Finish is still called when some are not accepted;
            // the flush result is only logged.
            // RouteLambda kind 0 logs each uploaded chunk.
            @Suppress("UNCHECKED_CAST")
            val flushResult = telemetryRepository.flushRidePoints(operation.businessId, now, RouteLambda(0, this, operation) as (Int, Int) -> Unit)
            flowLogger.log(
                "停止骑行同步 | 批量上传接口返回 | rideId=${operation.businessId} | allAccepted=${flushResult.allAccepted} | retainedFailureCount=${flushResult.retainedFailureCount}" +
                    (flushResult.lastFailureDetail?.let { " | lastFailure=$it" } ?: ""),
            )
            try {
                flowLogger.log(
                    "停止骑行同步 | 调用 finish 接口 | rideId=${operation.businessId} | distanceM=${request.distanceM} | trackPointCount=${request.trackPointCount}",
                )
                // Exceptions thrown here are sorted by isRetryable in the catch below.
                val response = rideApi.finish(operation.businessId, request)
                flowLogger.log(
                    "停止骑行同步 | finish 接口返回 | rideId=${operation.businessId} | isSuccess=${response.isSuccess} | code=${response.code}" + (response.msg?.let { " | msg=$it" } ?: ""),
                )
                if (response.isSuccess) {
                    flowLogger.log("停止骑行同步 | finish 完成 | rideId=${operation.businessId}")
                    finishOutboxRepository.complete(operation.businessId)
                } else {
                    val failureDetail = "Finish API returned code=${response.code}" +
                        (response.msg?.let { ", $it" } ?: "")
                    if (response.code in conflictCodes) {
                        // The server reports the ride as already finished, so this counts as success.
                        flowLogger.log("停止骑行同步 | finish 已结束冲突视为成功 | rideId=${operation.businessId} | $failureDetail")
                        finishOutboxRepository.complete(operation.businessId)
                    } else {
                        flowLogger.log("停止骑行同步 | finish 接口非成功，退避重试 | rideId=${operation.businessId} | $failureDetail")
                        // The backoff doubles per attempt and is capped at 2^4. For attemptCount
                        // 0, 1, 2, 3 the delay is 60 s, 120 s, 240 s, 480 s. For attemptCount 4
                        // and above it is 960 s.
                        finishOutboxRepository.markRetry(
                            businessId = operation.businessId,
                            attemptCount = operation.attemptCount + 1,
                            nextAttemptAt = now + (60_000L shl minOf(operation.attemptCount, 4)),
                            lastError = failureDetail,
                        )
                        // Returning here leaves the remaining due records for a later run.
                        return SyncResult.RETRY
                    }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                if (isRetryable(throwable)) {
                    val retryLabel = describeFailure("Retryable finish upload failure", throwable)
                    flowLogger.log("停止骑行同步 | finish 可重试失败，退避重试 | $retryLabel")
                    // This uses the same backoff formula, so attemptCount 2 gives now + 240000 ms.
                    finishOutboxRepository.markRetry(
                        businessId = operation.businessId,
                        attemptCount = operation.attemptCount + 1,
                        nextAttemptAt = now + (60_000L shl minOf(operation.attemptCount, 4)),
                        lastError = retryLabel,
                    )
                    return SyncResult.RETRY
                } else {
                    val terminalLabel = describeFailure("Non-retryable finish upload failure", throwable)
                    flowLogger.log("停止骑行同步 | finish 不可重试失败，标记终态 | $terminalLabel")
                    // A non-retryable failure does not stop the loop, so the remaining records are
                    // still processed in this pass.
                    finishOutboxRepository.markTerminal(operation.businessId, terminalLabel)
                }
            }
        }
        flowLogger.log("停止骑行同步 | 同步完成")
        // This is reached only when no step returned RETRY, including when there were no due
        // records.
        return SyncResult.SUCCESS
    }
}
