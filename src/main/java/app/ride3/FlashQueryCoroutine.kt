/*
 * Sends frame 0x00B4 with a one-byte status while holding queryLock, so that only one request can
 * move the mode out of IDLE.
 */
package app.ride3

import bluetooth2.RideBleManager
import kotlinx.coroutines.sync.withLock
import scooter.link.RideFrame

/** 查询（status=0）或开始（status=1）Flash 传输，状态设为 QUERY 或 TRANSFER；发送失败时重置会话。 */
suspend fun flashQueryCoroutine(owner: BleHeartbeatManager, status: Int) {
    owner.queryLock.withLock {
        check(owner.mode == HeartbeatMode.IDLE) { "A Flash request is already active" }
        owner.mode = if (status == 0) HeartbeatMode.QUERY else HeartbeatMode.TRANSFER
        owner.transferActive.value = status == 1
        if (status == 1) {
            (owner.service as RideBleManager).apply {
                if (!flashActive) flashOffset = sequenceCounter.incrementAndGet()
                flashActive = true
            }
            owner.lastCommandAt = (owner.service as RideBleManager).flashOffset  // 记录本次传输的偏移量
        }
        try {
            // This check runs after the state changes and inside try. So status 2 sets TRANSFER,
            // fails here, and resetSession runs before the exception is rethrown.
            require(status >= 0 && status < 2) { "status must be 0 (query) or 1 (start)" }
            owner.sendFrame(RideFrame(0x00B4, byteArrayOf(status.toByte())))
        } catch (e: Exception) {
            owner.resetSession()
            throw e
        }
    }
}
