/*
 * Runs a firmware upgrade over a BLE link and publishes each stage as a DownloadStatus in
 * resultFlow. beginUpgrade stores the package and target device under a mutex, then checkAndStart
 * validates them and the link and launches ApplyCoroutine with the package. runUpgrade sends a
 * start frame, the image in 232-byte data frames and a finish frame (command 211), each awaited
 * through sendPacket and mapped to a status by handleResponse. Cancellation is requested through
 * busyFlow and ends in awaitUpgradeResult, which sends the abort frame (command 212). Once
 * upgradeFailed is set, later starts are refused.
 */
package app.ota

import android.util.Log
import app.ride3.ConnectionListener
import app.ride3.ConnectionState
import app.ride3.DeviceEventType
import bluetooth2.RideBleManager
import java.io.FileInputStream
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import scooter.link.RideFrame

/**
 * OTA 升级管理器 - 集中处理 OTA 固件下载、设备通信和下载进度跟踪
 */
class OtaUpgradeManager(
    val connection: RideBleManager,
    private val fileHolder: PlaceholderMessage,
    private val scope: CoroutineScope,
    val listener: ConnectionListener
) {
    
    companion object {
        private const val TAG = "OtaUpgrade"
        /**
         * Image bytes per data frame; with the 4-byte offset the payload is 236 bytes, which is
         * why checkAndStart requires an MTU of at least 247.
         */
        private const val DIRECT_OTA_CHUNK_BYTES = 232
        /**
         * Per-frame wait for the device's answer, applied by sendPacket after the frame is
         * written.
         */
        private const val OTA_PROGRESS_TIMEOUT_MS = 5_000L
        private const val CONNECT_TIMEOUT_MS = 5_000L
    }
    
    /**
     * Set only by beginUpgrade and cleared by startOta; checkAndStart refuses to start while it is
     * null.
     */
    private var firmware: FirmwarePackage? = null
    var expectedDevice: String? = null
    private var upgradeJob: Job? = null
    @Volatile
    var upgradeFailed = false
    @Volatile
    private var running = false
    @Volatile
    var generation = 0L
    private val timeoutMs = OTA_PROGRESS_TIMEOUT_MS
    /**
     * Copied from the package at the start of runUpgrade and used only by sendPacket's log
     * throttling.
     */
    private var totalSize = 0
    /**
     * Last logged 5 % step; reset to -1 per run so the first step after offset 0 is logged.
     */
    private var lastProgress = -1
    
    /**
     * Serialises startOta, beginUpgrade and isConnectedLocked; runUpgrade itself runs outside the
     * lock.
     */
    private val mutex = Mutex()
    val resultFlow = MutableStateFlow<DownloadStatus>(DownloadStatus.Idle)
    val results: StateFlow<DownloadStatus> = resultFlow.asStateFlow()
    // Set to true to request cancellation of the running upgrade
    val busyFlow = MutableStateFlow(false)

    init {
        // Started once per manager on the given scope, before any upgrade can begin.
        scope.launch {
            FlowCollectJob(this@OtaUpgradeManager).run()
        }
    }

    fun isUpgradeActive(): Boolean = upgradeJob?.isActive == true

    fun emitError(message: String) {
        resultFlow.value = FailedResult(message, null)
    }

    /**
     * 标记 OTA 失败，阻止下一次启动
     */
    fun fail(message: String) {
        upgradeFailed = true
        resultFlow.value = FailedResult(message, null)
    }

    /**
     * 标记 OTA 中断，阻止下一次启动
     */
    fun markFailed() {
        upgradeFailed = true
        resultFlow.value = DownloadStatus.OutcomeUnconfirmed
    }

    /**
     * 请求取消正在进行的升级，返回是否有升级在进行
     */
    suspend fun isConnectedLocked(): Boolean {
        // Only flags the request; the running upgrade sees the flag between chunks or before
        // finalizing and then calls awaitUpgradeResult.
        mutex.withLock {
            if (upgradeJob?.isActive == true) {
                busyFlow.value = true
                return true
            }
            return false
        }
    }

    suspend fun waitForReboot(): Boolean {
        // Allows 35 s (seven connect timeouts) and treats a timeout as "not rebooted".
        return withTimeoutOrNull(CONNECT_TIMEOUT_MS * 7) {
            CheckStateCoroutine(this@OtaUpgradeManager)()
        } ?: false
    }

    /**
     * 准备升级包
     */
    suspend fun startOta(deviceId: String, version: String?): OtaCheckResult {
        mutex.withLock {
            if (isUpgradeActive()) error("OTA upgrade is already active")
            resultFlow.value = DownloadStatus.Preparing
            // The result is always built from the placeholder text, so the published state ends as
            // a FailedResult with that text as its reason.
            val result: OtaCheckResult = UnavailableResult(fileHolder.placeholderText)
            // Clears the package and device, so beginUpgrade must supply them again.
            firmware = null
            expectedDevice = null
            resultFlow.value = when (result) {
                OtaUpToDate -> DownloadStatus.Idle
                is UnavailableResult -> FailedResult(result.reason, null)
            }
            return result
        }
    }

    /**
     * 启动 OTA 升级
     */
    suspend fun beginUpgrade(device: String, pkg: FirmwarePackage): Boolean {
        mutex.withLock {
            firmware = pkg
            expectedDevice = device
            // Runs while the mutex is still held, so a second beginUpgrade waits until this start
            // has been checked and launched.
            return checkAndStart(device)
        }
    }

    /**
     * 检查前置条件并开始升级
     */
    suspend fun checkAndStart(device: String): Boolean {
        val connectionState = connection.connectionStateFlow.first()
        Log.i(TAG, "start requested device=$device state=$connectionState mtu=${connection.mtuFlow.value}")
        // Checks run in a fixed order and the first failure publishes its message and returns
        // false without launching anything.
        val pkg = firmware
        if (pkg == null) {
            emitError("暂未提供可用升级包")
            return false
        }
        if (expectedDevice != device) {
            emitError("升级包与当前设备不匹配")
            return false
        }
        if (upgradeFailed) {
            emitError("本次升级失败后请重新连接设备")
            return false
        }
        if (isUpgradeActive()) return false

        if (connection.connectionStateFlow.first() != ConnectionState.CONNECTED) {
            emitError("蓝牙未连接")
            return false
        }
        val mtu = connection.mtuFlow.value
        // A null MTU means none has been negotiated and is refused like a small one.
        if (mtu == null || mtu < 247) {
            emitError("当前蓝牙连接不支持 OTA 升级（当前 MTU：${mtu ?: "未协商"}，需要 247）")
            return false
        }

        if (pkg.size <= 0) {
            emitError("升级包为空")
            return false
        }

        // Cleared before launch so a cancel request left from an earlier run does not stop the new
        // one at its first chunk.
        busyFlow.value = false
        // UNDISPATCHED runs the new coroutine in the caller's thread up to its first suspension,
        // so the job is already started when it is stored and isUpgradeActive reports it.
        upgradeJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ApplyCoroutine(this@OtaUpgradeManager, pkg)()
        }
        return true
    }

    /**
     * 实际 OTA 升级实现
     */
    suspend fun runUpgrade(pkg: FirmwarePackage) {
        // Returns before the try block, so a refused lease leaves otaActive untouched and releases
        // nothing.
        if (!connection.acquireLease()) {
            fail("设备正在执行其他蓝牙操作")
            return
        }
        connection.otaActive = true
        val session = connection.connectionAttempt.get()
        // generation holds the session number, not a clock value.
        generation = session
        totalSize = pkg.size
        lastProgress = -1
        var stream: FileInputStream? = null
        try {
            resultFlow.value = DownloadStatus.Checking
            val startFrame = OtaFrames.buildStartFrame(pkg.version, pkg.size, pkg.checksum)
            if (!handleResponse(startFrame, session)) return

            stream = pkg.file?.let { FileInputStream(it) }
            var offset = 0
            // Example: a 500-byte package is sent as chunks of 232, 232 and 36 bytes at offsets 0,
            // 232 and 464, with progress 232/500, 464/500 and 500/500.
            while (offset < pkg.size) {
                // Cancellation is checked here between chunks; a frame awaiting its response ends
                // as Cancelled (ConnectCoroutine).
                if (busyFlow.value) {
                    awaitUpgradeResult()
                    return
                }
                val chunkSize = min(DIRECT_OTA_CHUNK_BYTES, pkg.size - offset)
                val data = pkg.bytes
                // In-memory bytes take priority; otherwise the file is read sequentially, and a
                // short read fails the check, which the catch below reports as a failure after
                // sending the abort frame.
                val chunk = if (data != null) {
                    data.copyOfRange(offset, offset + chunkSize)
                } else {
                    val buffer = ByteArray(chunkSize)
                    check(requireNotNull(stream).read(buffer) == chunkSize) { "升级包读取失败" }
                    buffer
                }

                if (!handleResponse(OtaFrames.buildDataFrame(offset, chunk), session)) return
                offset += chunk.size
                resultFlow.value = TransferProgress(offset, pkg.size)
            }

            if (busyFlow.value) {
                awaitUpgradeResult()
                return
            }

            resultFlow.value = DownloadStatus.Finalizing
            when (sendPacket(RideFrame(211, byteArrayOf()), session, true)) {
                OtaResponse.Accepted -> {
                    if (waitForReboot()) {
                        resultFlow.value = DownloadStatus.Completed
                    } else {
                        markFailed()
                    }
                }
                OtaResponse.Rejected -> fail("设备未通过升级校验")
                OtaResponse.Invalid -> fail("设备返回了无效的升级结果")
                OtaResponse.TimeoutOrDisconnected -> markFailed()
                OtaResponse.Cancelled -> awaitUpgradeResult()
            }
        } catch (e: Throwable) {
            // A failure after a cancel request is still reported as a cancellation rather than an
            // error.
            if (busyFlow.value) {
                awaitUpgradeResult()
            } else {
                sendConfirm()
                fail(e.message ?: "升级失败")
            }
        } finally {
            // Runs on every exit once the lease is held: the temporary file is deleted, and
            // otaActive and the lease are released even after a failure or cancellation.
            stream?.close()
            pkg.file?.delete()
            connection.otaActive = false
            connection.releaseLease()
        }
    }

    /**
     * 发送 OTA 包
     */
    suspend fun sendPacket(frame: RideFrame, session: Long, waitForAck: Boolean): OtaResponse {
        val connectionState = connection.connectionStateFlow.first()
        if (connectionState != ConnectionState.CONNECTED) return OtaResponse.TimeoutOrDisconnected

        // Data frames are only logged at offset 0, on the last chunk and at every 5 % of progress
        val shouldLog = if (frame.commandId == 210) {
            val payload = frame.payload
            // Reads the first four payload bytes as a little-endian offset; shorter payloads are
            // always logged.
            val offset = if (payload.size < 4) {
                null
            } else {
                (payload[0].toInt() and 0xff) or
                    ((payload[1].toInt() and 0xff) shl 8) or
                    ((payload[2].toInt() and 0xff) shl 16) or
                    ((payload[3].toInt() and 0xff) shl 24)
            }
            if (offset != null) {
                // Example with totalSize 500: the 36-byte chunk at offset 464 gives 36 + 464 =
                // 500, so it counts as last and is logged.
                val isLast = payload.size - 4 + offset >= totalSize
                // Example with totalSize 1000: offset 464 gives 46 % and step 9, and a later frame
                // is logged only once its step exceeds 9.
                val step = if (totalSize > 0) offset * 100 / totalSize / 5 else 0
                if (offset != 0 && !isLast && step <= lastProgress) {
                    false
                } else {
                    lastProgress = step
                    true
                }
            } else {
                true
            }
        } else {
            true
        }
        if (shouldLog) {
            listener.onPacket(DeviceEventType.APP_SEND, frame)
        }
        // The frame is written before the timeout starts, so only the wait for the answer is
        // limited to timeoutMs.
        connection.writeFrame(frame, true)

        return withTimeoutOrNull(timeoutMs) {
            // Without waitForAck (the abort frame) the frame counts as accepted once written.
            if (!waitForAck) OtaResponse.Accepted else ConnectCoroutine(this@OtaUpgradeManager, waitForAck, session, shouldLog, frame)()
        } ?: OtaResponse.TimeoutOrDisconnected
    }

    /**
     * 处理 OTA 响应
     */
    suspend fun handleResponse(frame: RideFrame, session: Long): Boolean {
        // Only Accepted lets the caller continue; every other outcome publishes a final status
        // here and returns false, so callers just return.
        when (sendPacket(frame, session, true)) {
            OtaResponse.Accepted -> return true
            OtaResponse.Rejected -> {
                sendConfirm()
                fail("设备拒绝升级请求")
            }
            OtaResponse.Invalid -> resultFlow.value = DownloadStatus.AlreadyCurrent
            OtaResponse.TimeoutOrDisconnected -> {
                sendConfirm()
                // A timeout is treated like a disconnect: the abort frame is sent if the link is
                // still up, and further starts are blocked.
                upgradeFailed = true
                resultFlow.value = FailedResult("等待设备升级响应超时", OtaFailureReason.BleDisconnected)
            }
            OtaResponse.Cancelled -> awaitUpgradeResult()
        }
        return false
    }

    /**
     * 取消升级：通知设备并更新状态
     */
    suspend fun awaitUpgradeResult() {
        // Without a link the abort cannot be sent, so the outcome is left unconfirmed and blocked
        // for retry.
        if (connection.connectionStateFlow.first() != ConnectionState.CONNECTED) {
            markFailed()
            return
        }
        val frame = RideFrame(212, byteArrayOf())
        // Uses the current connection attempt and waitForAck false, so Accepted means the abort
        // frame was written in time, not that the device confirmed it.
        when (sendPacket(frame, connection.connectionAttempt.get(), false)) {
            OtaResponse.Accepted -> resultFlow.value = DownloadStatus.OtaDownloadCancelled
            OtaResponse.Rejected,
            OtaResponse.Invalid,
            OtaResponse.TimeoutOrDisconnected,
            OtaResponse.Cancelled -> markFailed()
        }
    }

    /**
     * 通知设备中止升级，忽略发送错误
     */
    suspend fun sendConfirm() {
        // Best effort: does nothing when disconnected, and any exception from logging or writing
        // is discarded so the caller's own failure status still gets published.
        if (connection.connectionStateFlow.first() != ConnectionState.CONNECTED) return
        runCatching {
            val frame = RideFrame(212, byteArrayOf())
            listener.onPacket(DeviceEventType.APP_SEND, frame)
            connection.writeFrame(frame, true)
        }
    }

    /**
     * 下载进度回报，供固件下载器调用
     */
    fun reportDownloadProgress(downloaded: Long, total: Long) {
        // Overwrites whatever status is current, including one set by a running upgrade.
        resultFlow.value = DownloadProgress(downloaded, total)
    }
}
