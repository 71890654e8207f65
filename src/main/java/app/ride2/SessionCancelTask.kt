/*
 * Rolls back a ride start that was cancelled, and turns any throwable from the rollback,
 * cancellation included, into a failed Result instead of letting it propagate.
 */
package app.ride2

import java.util.concurrent.CancellationException

/**
 * 启动被取消时回滚已铺下的骑行，结果包成 Result 返回。
 */
internal class SessionCancelTask(
    private val session: RideStateMachine,
    private val cause: CancellationException,
) {
    suspend fun run(): Result<Unit> { return try { session.rollbackFailedStart(cause); Result.success(Unit) } catch (e: Throwable) { Result.failure(e) } }
}
