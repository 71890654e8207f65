/*
 * Repeats scan rounds for the bound device until a round finds it, no device is stored, or
 * scanning is no longer allowed. Each round gives ConnectedDeviceCollector at most 10 seconds. A
 * hit closes autoRideGate, publishes the device to deviceInfoFlow and ends the loop.
 */
package app.ride2

import app.ride3.DeviceStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 绑定 ride 用的连续后台扫描：每轮 10 秒扫描窗口，轮与轮之间歇 60 秒。
 */
internal class RideScanLoop(private val owner: RideSessionController) {

    /** 在 canScanForDevice 为真且 noDeviceRide 为假时循环；本轮异常只结束本轮，歇 60 秒后进入下一轮。 */
    suspend fun run() {
        while (owner.canScanForDevice() && !owner.noDeviceRide) {
            // With no stored device the loop ends at once instead of waiting for the next round.
            val device = (owner.deviceStore as DeviceStorage).loadDevice() ?: return
            // scanRetryCount lives on the owner and is never reset here, so round numbers keep
            // counting if the loop is started again.
            val round = ++owner.scanRetryCount
            owner.flowLogger.log(
                "骑行 | 后台扫描第${round}轮开始 | 目标=${device.address} | 窗口=10000ms"
            )

            var failed = false
            val device2 = run {
                try {
                    // withTimeoutOrNull gives null when the 10 s window ends, and that counts as a
                    // miss just like a failure; the failed flag only picks which log line is
                    // written.
                    withTimeoutOrNull(10_000L) { ConnectedDeviceCollector(owner, device).collect() }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown, so cancelling the coroutine ends the loop instead
                    // of being logged as a failed round.
                    throw e
                } catch (e: Exception) {
                    owner.flowLogger.log("骑行 | 后台扫描失败，本轮结束 | ${e.message}")
                    failed = true
                    null
                }
            }
            if (device2 != null) {
                synchronized(owner.autoRideGate) {
                    owner.autoRideGate.value = false
                }
                owner.deviceInfoFlow.value = device2
                owner.flowLogger.log("骑行 | 扫描到已绑定设备 ${device2.address}，等待用户选择")
                return
            }

            if (failed) {
                owner.flowLogger.log("骑行 | 后台扫描第${owner.scanRetryCount}轮失败结束 | 60000ms 后开始下一轮")
            } else {
                owner.flowLogger.log("骑行 | 后台扫描第${owner.scanRetryCount}轮超时 | 60000ms 后开始下一轮")
            }
            delay(60_000L)
        }
    }
}
