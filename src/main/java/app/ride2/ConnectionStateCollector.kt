/*
 * Turns Bluetooth connection states and reconnect events into changes on two atomic flags of the
 * owner, isRunning and isConnecting, and on its connect and watchdog jobs. A DISCONNECTED state
 * starts a ReconnectJob. CONNECTED cancels both jobs and reports onConnected. A ReconnectFailed
 * event reports onDisconnected and falls back to a RetryWatchdog. compareAndSet on isRunning lets
 * each transition fire once even when the same state arrives again.
 */
package app.ride2

import app.ride3.BleEvent
import app.ride3.ConnectionState
import app.ride3.ReconnectFailed
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * kind 为 0 时收连接状态，其余情况收重连事件。
 */
internal class ConnectionStateCollector(private val owner: RideSessionManager2, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = when (kind) { 0 -> handleConnectionState(value as ConnectionState); else -> handleReconnectEvent(value as BleEvent) }

    /**
     * 重连失败：结束本轮运行并回调 onDisconnected，再确保看门狗任务在跑。
     */
    private suspend fun handleReconnectEvent(event: BleEvent) {
        if (event !is ReconnectFailed) return
        // Only the first failure of a running attempt goes on; a repeat that finds isRunning
        // already false is dropped.
        if (!owner.isRunning.compareAndSet(true, false)) return
        // With isConnecting set, handleConnectionState launches no new ReconnectJob while the
        // watchdog handles retries.
        owner.isConnecting.set(true)
        try {
            owner.onDisconnected()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 回调失败不影响下面启动看门狗
        }
        val job = owner.watchdogJob
        if (job == null || !job.isActive) {
            owner.watchdogJob = owner.scope.launch { RetryWatchdog(owner).run() }
        }
    }

    private suspend fun handleConnectionState(state: ConnectionState) {
        when (state) {
            ConnectionState.CONNECTED -> {
                owner.isConnecting.set(false)
                owner.connectJob?.cancel(); owner.connectJob = null
                owner.watchdogJob?.cancel(); owner.watchdogJob = null
                if (owner.isRunning.compareAndSet(true, false)) {
                    try {
                        owner.onConnected()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // 回调失败只忽略
                    }
                }
                return
            }
            ConnectionState.DISCONNECTED -> {}
            ConnectionState.RECONNECTING -> return
            ConnectionState.CONNECTING -> {}
        }
        if (owner.isConnecting.get()) return
        // CONNECTING also claims isRunning but launches nothing, so a DISCONNECTED that follows
        // finds the flag taken and is skipped.
        if (!owner.isRunning.compareAndSet(false, true)) return
        if (state == ConnectionState.DISCONNECTED) {
            owner.connectJob = owner.scope.launch { ReconnectJob(owner).run() }
        }
    }
}
