/*
 * Turns page actions, each given as an action name plus a JSON parameter string, into BLE
 * scanning, connection, saved-device, calibration, flash and OTA calls, and answers each with a
 * BridgeResult holding a numeric code, optional JSON data and a message. Devices found while
 * scanning or connecting are kept in an address cache and an uppercase address set; connect reads
 * both to decide whether targeted discovery can be skipped. otaStart and otaCancel share volatile
 * OTA fields: the session id, the device name, a download-in-progress flag and a cancel flag.
 * Setting bridge or either reporter launches at most one live connection observer and one OTA
 * observer on the handler's scope. Most device-changing actions answer 409 while an OTA upgrade is
 * active.
 */
package com.valvivio.novuto.core.ble.bridge

import app.ble.calibration.CalibrationFlow
import app.ble.calibration.collectStateChanges
import app.ble.calibration.watchConnectionRoutine
import app.ble.calibration.ConnectionTypeFlow
import app.ble.calibration.PermissionRequester
import app.ble.calibration.QrScanner
import app.ble.calibration.UnconfiguredCalibrationFlow
import app.ble.calibration.UnconfiguredConnectionTypeFlow
import app.ble.calibration.UnconfiguredQrScanner
import app.ota.DownloadProgress
import app.ota.DownloadStatus
import app.ota.FailedResult
import app.ota.FirmwareDownloadRequest
import app.ota.FirmwarePackage
import app.ota.OtaContext
import app.ota.DownloadStatus.OtaDownloadCancelled
import app.ota.OtaFailureReason
import app.ota.OtaUpToDate
import app.ota.OtaUpgradeManager
import app.ota.TransferProgress
import app.ota.UnavailableResult
import app.ota.downloadFirmware
import app.ride2.TelemetrySyncManager
import app.ride3.BleClient
import app.ride3.BleHeartbeatManager
import app.ride3.CalibrationMode
import app.ride3.ConnectionAction
import app.ride3.ConnectionListener
import app.ride3.ConnectionState
import app.ride3.ConnectionTrigger
import app.ride3.DeviceStore
import app.ride3.EventSink
import app.ride3.LogStatus
import app.ride3.Logger
import app.ride3.NoOpErrorSink
import app.ride3.NoOpEventSink
import app.ride3.NoOpLogger
import app.ride3.RideDevice
import app.ride3.sendFrame179
import app.ride3.sendFrame183
import app.ride3.sendFrame185
import app.webbridge.BridgeHandler
import bluetooth2.BleScanner
import bluetooth2.PrefixMatcher
import com.valvivio.novuto.core.bridge.BridgeResult
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * When constructor parameters are omitted, the handler uses unconfigured flows and no-op sinks.
 * The default scope runs on Dispatchers.Default under a SupervisorJob, so one failed observer
 * coroutine does not cancel the other.
 */
class RideBleBridgeHandler(
    val scanner: BleScanner,
    val client: BleClient,
    private val deviceStore: DeviceStore,
    private val qrCodeScanner: QrScanner = UnconfiguredQrScanner(),
    private val permissionRequester: PermissionRequester,
    private val connectionTypeLauncher: ConnectionTypeFlow = UnconfiguredConnectionTypeFlow(),
    private val calibrationLauncher: CalibrationFlow = UnconfiguredCalibrationFlow(),
    private val connectionLogger: EventSink = NoOpEventSink.INSTANCE,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    /**
     * OTA 升级管理器。传入 null 表示不支持 OTA。
     */
    private val otaUpgradeManager: OtaUpgradeManager? = null,
    /**
     * 固件下载器。传入 null 时 otaStart 返回下载器不可用。
     */
    private val firmwareDownloader: OtaContext? = null,
    /** OTA 日志记录器 */
    private val otaUpgradeLogger: ConnectionListener = NoOpLogger,
    val interactionLogger: Logger = NoOpErrorSink.INSTANCE,
    /** Flash 同步管理器；传入 null 时只发送 Flash 状态查询。 */
    private val flashSync: TelemetrySyncManager? = null,
) : BridgeHandler {
    /**
     * Keyed by the address string exactly as given, without case folding. rememberScanned,
     * resolveConnectDevice and openConnectionType fill it, and resolveConnectDevice reads it
     * before falling back to the device store.
     */
    private val cachedDevices = mutableMapOf<String, RideDevice>()
    /** The client as the GATT-level connect and disconnect routines (app.ble.calibration) use it. */
    internal val bleClient: BleHeartbeatManager get() = client as BleHeartbeatManager
    /**
     * Holds uppercased addresses. Membership lets connectDevice skip targeted discovery. Nothing
     * in this class removes entries.
     */
    private val scannedAddresses = mutableSetOf<String>()
    /**
     * Checked by startObservingConnectionState so that repeated setter calls do not launch a
     * second watcher while one is still active.
     */
    private var stateObserveJob: Job? = null
    /** 当前 OTA 会话标识。 */
    @Volatile
    private var otaSessionId: String? = null
    /** OTA 状态观察协程 Job。 */
    private var otaStateObserveJob: Job? = null
    /** OTA 下载是否正在进行（用于取消）。 */
    @Volatile
    private var otaDownloadInProgress = false

    /** 下载取消标志，由 [otaCancel] 置位、下载过程读取；每次 [otaStart] 开始时复位。 */
    @Volatile
    internal var otaDownloadCancelRequested = false
    /** [otaStart] 收到的待升级设备名。 */
    @Volatile
    private var pendingOtaDeviceName: String? = null

    // ── 进度节流：同一阶段每 5% 才记一行（100% 必记），避免 download/transfer 刷屏 ──
    private var lastOtaProgressPhase: String? = null
    /**
     * Works as a sentinel together with a null phase. After a reset the phase comparison fails, so
     * the next progress state is always logged whatever its percent.
     */
    private var lastOtaProgressPercent: Int = -1

    /**
     * The OTA observer reads this reporter again on every emission, so replacing it takes effect
     * at once. A non-null value also makes sure the observer is running.
     */
    var otaStateReporter: ((DownloadStatus) -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                startObservingOtaState()
            }
        }

    /** The page events (NovutoApplication); setting it starts the connection and OTA routines. */
    var bridge = BridgeEvents(emptyList())
        set(value) {
            // Each assignment tries to start both observers. The isActive guards in the start
            // methods keep repeated assignments from launching duplicates.
            field = value
            startObservingConnectionState()
            startObservingOtaState()
        }

    /**
     * Called by report with (state, message, saved device name, saved device address). When it is
     * null, report does nothing.
     */
    var stateReporter: ((String, String, String, String) -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                startObservingConnectionState()
            }
        }

    /**
     * Unknown actions return 101 without throwing. Any exception from the called method is turned
     * into a result here, so the page always gets an answer.
     */
    override suspend fun handle(action: String, params: String): BridgeResult {
        return try {
            when (action) {
                // 连接
                "connect" -> connect(params)
                "disconnect" -> disconnect()
                // 固件刷写
                "requestFlashTransfer" -> requestFlashTransfer()
                "stopFlashTransfer" -> stopFlashTransfer()
                "confirmInstallation" -> confirmInstallation()
                // 安装校准
                "sendFlow" -> sendFlow(params)
                "getCalibrationStatus" -> getCalibrationStatus()
                "clearCalibrationFlags" -> clearCalibrationFlags()
                "clearDeviceFlash" -> clearDeviceFlash()
                // 设备扫描与绑定
                "scanNearbyDevices" -> scanNearbyDevices(params)
                "scanQrAndConnect" -> scanQrAndConnect(params)
                "ensureConnectionPermissions" -> ensureConnectionPermissions()
                "openConnectionType" -> openConnectionType()
                "openCalibration" -> openCalibration()
                "getConnectionAvailability" -> getConnectionAvailability()
                "getSavedDevices" -> getSavedDevices()
                "saveDeviceInstanceId" -> saveDeviceInstanceId(params)
                "reconcileSavedDevice" -> reconcileSavedDevice(params)
                // 固件升级
                "otaCheck" -> otaCheck(params)
                "otaStart" -> otaStart(params)
                "otaCancel" -> otaCancel()
                "otaLog" -> otaLog(params)
                else -> BridgeResult(101, null, "action not found")
            }
        } catch (error: CancellationException) {
            // Cancellation, including a cancelled withTimeoutOrNull body that escapes, becomes a
            // 499 result instead of propagating to the caller.
            BridgeResult(499, null, "cancelled")
        } catch (error: Throwable) {
            // This also covers malformed params from parseParams, the IllegalStateException thrown
            // by the check in requestFlashTransfer (its message is returned), and exceptions from
            // client sends.
            BridgeResult(500, null, error.message ?: "internal error")
        }
    }

    /**
     * Requires a non-blank address. The timeout is read again from the same params by timeoutMs,
     * and the connection work is handed to connectDevice.
     */
    private suspend fun connect(params: String): BridgeResult {
        val payload = parseParams(params)
        val address = payload["address"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (address.isBlank()) {
            return BridgeResult(400, null, "address is required")
        }
        // Only a JSON value that parses to boolean true counts as user-initiated. A missing or
        // unparsable value means an automatic attempt.
        val userInitiated = payload["userInitiated"]?.jsonPrimitive?.booleanOrNull == true
        val client = client as BleHeartbeatManager
        // Once the client records a user disconnect, automatic attempts get 409 until the page
        // sends userInitiated=true. getConnectionAvailability exposes the same flag as
        // autoConnectBlocked.
        if (client.userDisconnected && !userInitiated) {
            logDebug("skip auto connect after user disconnect: address=$address")
            return BridgeResult(409, null, "auto connect blocked after user disconnect")
        }
        val name = payload["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // Merges the payload name with the cached or saved entry. See resolveConnectDevice for the
        // precedence.
        val device = resolveConnectDevice(address, name)
        connectionLogger.log("设备详情页", ConnectionAction.CONNECT, LogStatus.STARTED, "device=${device.address}")
        logDebug("connect requested: address=$address, name=${device.name}, userInitiated=$userInitiated")
        return connectDevice(device, timeoutMs(params))
    }

    /**
     * Steps run in this order: permission (403), Bluetooth enabled (409), optional discovery,
     * connect request, wait for CONNECTED. The whole sequence shares a single timeout budget.
     * scanQrAndConnect passes skipDiscover because it has just found the device by name.
     */
    suspend fun connectDevice(device: RideDevice, timeoutMs: Long, skipDiscover: Boolean = false): BridgeResult {
        if (!permissionRequester.ensureBlePermission()) {
            logWarning("connect blocked: permission denied, address=${device.address}")
            return BridgeResult(403, null, "Bluetooth permission is required")
        }
        val client = client as BleHeartbeatManager
        if (!client.isBluetoothEnabled()) {
            logWarning("connect blocked: bluetooth disabled, address=${device.address}")
            return BridgeResult(409, null, "Bluetooth is disabled")
        }
        val startAt = System.currentTimeMillis()
        // Discovery runs only for an address not yet in scannedAddresses. Every address reaching
        // rememberScanned below is then skipped on later calls.
        val discoveredDevice = if (skipDiscover || recentlyScanned(device.address)) {
            device
        } else {
            discoverForConnect(device, timeoutMs)
        }
        // If discovery timed out or found no matching device, the connect still goes ahead with
        // the device that was passed in.
        val connectDevice = discoveredDevice ?: device
        // Recording the address here lets the next connect to the same device skip discovery.
        rememberScanned(connectDevice)
        logDebug("connecting: address=${connectDevice.address}, name=${connectDevice.name}, timeoutMs=$timeoutMs")
        client.connectDevice(connectDevice)
        // Discovery time is subtracted from the budget. Example: a 45000 ms budget with 8000 ms
        // spent discovering leaves 37000 ms. If discovery used up the whole budget, the wait still
        // gets at least 1000 ms.
        val connectTimeoutMs = (timeoutMs - (System.currentTimeMillis() - startAt)).coerceAtLeast(MIN_CONNECT_TIMEOUT_MS)
        // Returns the first CONNECTED emission. If none arrives in time the result is null, and
        // the timeout path below runs.
        val state = withTimeoutOrNull(connectTimeoutMs) {
            client.connectionStateFlow.first { it == ConnectionState.CONNECTED }
        }
        if (state == ConnectionState.CONNECTED) {
            logDebug("connect succeeded: address=${connectDevice.address}, name=${connectDevice.name}")
            return BridgeResult(0, connectDevice.toDeviceJson(), "connected")
        }
        logWarning("connect timed out: address=${connectDevice.address}, name=${connectDevice.name}")
        // On timeout the handler asks the client to disconnect with the timeout trigger, tells
        // stateReporter "failed", and returns 500 with connectionState forced to "failed".
        client.disconnectDevice(ConnectionTrigger.CONNECTION_TIMEOUT)
        report("failed", "连接超时")
        return BridgeResult(500, connectDevice.toDeviceJson(state = "failed"), "connect timeout")
    }

    /**
     * Gives the page-facing text for each state. connectionStatePayload uses it as the message
     * field.
     */
    fun connectionMessage(state: ConnectionState): String = when (state) {
        ConnectionState.DISCONNECTED -> "蓝牙已断开"
        ConnectionState.CONNECTING -> "正在连接"
        ConnectionState.CONNECTED -> "连接成功"
        ConnectionState.RECONNECTING -> "正在重连"
    }

    /**
     * Refused while OTA is active. Otherwise it logs STARTED, disconnects with the device-detail
     * trigger, logs DISCONNECTED and always reports disconnected=true.
     */
    suspend fun disconnect(): BridgeResult {
        if (otaUpgradeManager != null && otaUpgradeManager.isUpgradeActive()) {
            return otaBusy()
        }
        connectionLogger.log("设备详情页", ConnectionAction.DISCONNECT, LogStatus.STARTED, "用户操作")
        val client = client as BleHeartbeatManager
        client.disconnectDevice(ConnectionTrigger.DEVICE_DETAIL_BUTTON)
        connectionLogger.log("设备详情页", ConnectionAction.DISCONNECT, LogStatus.DISCONNECTED, "用户操作")
        return BridgeResult(
            0,
            JsonObject(mapOf("disconnected" to JsonPrimitive(true))),
            "ok",
        )
    }

    /**
     * Discovery time is capped at 8000 ms whatever the caller's budget. The result is null when
     * the scan times out, finds nothing, or finds a device that matchesDiscoverTarget rejects.
     */
    private suspend fun discoverForConnect(device: RideDevice, timeoutMs: Long): RideDevice? {
        val discoverTimeoutMs = timeoutMs.coerceAtMost(MAX_TARGET_DISCOVER_TIMEOUT_MS)
        return withTimeoutOrNull(discoverTimeoutMs) {
            scanner.scanForDevice(device)?.takeIf { matchesDiscoverTarget(it, device) }
        }
    }

    /**
     * May prompt for permission through ensureBlePermission. It returns 0 or 403, with the outcome
     * also placed in the granted field.
     */
    suspend fun ensureConnectionPermissions(): BridgeResult {
        val granted = permissionRequester.ensureBlePermission()
        return BridgeResult(
            if (granted) 0 else 403,
            JsonObject(mapOf("granted" to JsonPrimitive(granted))),
            if (granted) "ok" else "nearby devices permission denied",
        )
    }

    /**
     * Returns null when nothing with that name appears within the timeout. A found device is
     * remembered, so connectDevice would skip discovery for it anyway.
     */
    suspend fun findByName(name: String, timeoutMs: Long): RideDevice? {
        val device = withTimeoutOrNull(timeoutMs) {
            scanner.scanForDevice(name)
        }
        if (device != null) {
            rememberScanned(device)
            return device
        }
        return null
    }

    /**
     * Reads only the current values held by the client's flows and sends no request to the device.
     * Each null value becomes JSON null. installationCalibrated is derived from installationFlag:
     * 0x02 gives true, any other value gives false, and null stays null.
     */
    private fun getCalibrationStatus(): BridgeResult {
        val client = client as BleHeartbeatManager
        return BridgeResult(
            0,
            JsonObject(
                mapOf(
                    "installationFlag" to (client.installationFlagFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "postureFlag" to (client.postureFlagFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "rideStatus" to (client.rideStatusFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "installationCalibrated" to (client.installationFlagFlow.value?.let { it.toInt() == 0x02 }
                        ?.let { JsonPrimitive(it) } ?: JsonNull),
                    "batteryPercent" to (client.batteryPercentFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "signalStrength" to (client.heartbeatSignalFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "batteryVoltageVolts" to (client.voltageFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "chargingStatus" to (client.chargingFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "vehicleType" to (client.vehicleTypeFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "ambientLightLux" to (client.luxFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                    "firmwareVersion" to (client.versionFlow.value?.let { JsonPrimitive(it) } ?: JsonNull),
                ),
            ),
            "ok",
        )
    }

    /**
     * Uses hasBlePermissions, so unlike connect and scan it never prompts. autoConnectBlocked is
     * the same userDisconnected flag that makes connect return 409.
     */
    private fun getConnectionAvailability(): BridgeResult {
        val client = client as BleHeartbeatManager
        val permissionGranted = permissionRequester.hasBlePermissions()
        val bluetoothEnabled = client.isBluetoothEnabled()
        logDebug("connection availability: permissionGranted=$permissionGranted, bluetoothEnabled=$bluetoothEnabled")
        return BridgeResult(
            0,
            JsonObject(
                mapOf(
                    "permissionGranted" to JsonPrimitive(permissionGranted),
                    "bluetoothEnabled" to JsonPrimitive(bluetoothEnabled),
                    "autoConnectBlocked" to JsonPrimitive(client.userDisconnected),
                ),
            ),
            "ok",
        )
    }

    /**
     * The store returns at most one device, so devices has zero or one entry. activeAddress is
     * null when nothing is saved.
     */
    private fun getSavedDevices(): BridgeResult {
        val device = deviceStore.loadDevice()
        val saved = device?.let { listOf(it) }.orEmpty()
        return BridgeResult(
            0,
            JsonObject(
                mapOf(
                    "devices" to JsonArray(saved.map { it.toDeviceJson() }),
                    "activeAddress" to (device?.address?.let { JsonPrimitive(it) } ?: JsonNull),
                ),
            ),
            "ok",
        )
    }

    private fun logDebug(message: String) {
    }

    /**
     * Throttles progress logging: within one phase a line is written only when percent crosses
     * into a new 5% step, or reaches 100. Any non-progress state resets the throttle and is always
     * logged.
     */
    fun logOtaState(state: DownloadStatus) {
        val progress = when (state) {
            is DownloadProgress -> {
                // Computed on byte counts before toInt, clamped to 0..100. Example: 3000000 of
                // 10000000 bytes gives 30. An unknown total of 0 gives 0.
                val percent = if (state.totalBytes > 0) {
                    (state.downloadedBytes * 100 / state.totalBytes).coerceIn(0, 100).toInt()
                } else {
                    0
                }
                "downloading" to percent
            }
            is TransferProgress -> {
                val percent = if (state.totalBytes > 0) {
                    (state.sentBytes * 100 / state.totalBytes).coerceIn(0, 100)
                } else {
                    0
                }
                "transferring" to percent
            }
            else -> null
        }
        // Resetting to a null phase and -1 makes sure the first progress state of the next
        // download or transfer gets logged.
        if (progress == null) {
            lastOtaProgressPhase = null
            lastOtaProgressPercent = -1
            otaUpgradeLogger.onText("设备OTA状态", state.describePhase())
            return
        }
        val (phase, percent) = progress
        // Example: after 10% was logged, 12% gives 2 <= 2 and is skipped, while 15% gives 3 > 2
        // and is logged. Switching from downloading to transferring always logs.
        if (phase == lastOtaProgressPhase && percent != 100 && percent / 5 <= lastOtaProgressPercent / 5) {
            return
        }
        lastOtaProgressPhase = phase
        lastOtaProgressPercent = percent
        otaUpgradeLogger.onText("设备OTA状态", state.describePhase())
    }

    private fun logWarning(message: String) {
    }

    /**
     * Matches first on a case-insensitive address comparison. Failing that, the discovered name
     * must equal the saved name exactly. A blank saved name, or one equal to the address (what
     * resolveConnectDevice falls back to), never matches by name. Example: saved name "AA:BB" with
     * address "aa:bb" returns false for a different address.
     */
    fun matchesDiscoverTarget(discoverTarget: RideDevice, lastTarget: RideDevice): Boolean {
        if (discoverTarget.address.equals(lastTarget.address, ignoreCase = true)) {
            return true
        }
        val savedName = lastTarget.name.trim()
        if (savedName.isBlank() || savedName.equals(lastTarget.address, ignoreCase = true)) {
            return false
        }
        return discoverTarget.name == savedName
    }

    /**
     * Refused while OTA is active. Otherwise it waits for the calibration flow to finish and
     * returns "opened" with null data.
     */
    suspend fun openCalibration(): BridgeResult {
        if (otaUpgradeManager != null && otaUpgradeManager.isUpgradeActive()) {
            return otaBusy()
        }
        calibrationLauncher.runCalibration()
        return BridgeResult(0, JsonNull, "opened")
    }

    /**
     * Has no OTA-busy check. The device returned by the flow is cached, and its state is always
     * reported as "connected", not read from the client.
     */
    suspend fun openConnectionType(): BridgeResult {
        val device = connectionTypeLauncher.runConnectionType()
        cachedDevices[device.address] = device
        return BridgeResult(0, device.toDeviceJson(state = "connected"), "connected")
    }

    // ── OTA ──────────────────────────────────────────────────────────────────

    /**
     * 取消当前 OTA：
     * - 下载阶段：置取消标志，由下载过程读取后停止。
     * - 蓝牙传输阶段：交由 [OtaUpgradeManager] 取消。
     */
    suspend fun otaCancel(): BridgeResult {
        // Without a manager this returns the code-0 "unavailable" payload, not an error code.
        val otaManager = otaUpgradeManager ?: return otaUnavailable()

        // While the download runs, only the flag is set. otaStart's download reads it through the
        // lambda passed to downloadFirmware.
        if (otaDownloadInProgress) {
            otaDownloadCancelRequested = true
            otaUpgradeLogger.onText("取消升级", "下载阶段")
            return BridgeResult(0, JsonNull, "cancelling")
        }

        // Outside the download phase, the answer depends only on this call: true gives
        // "cancelling" and false gives 409.
        val canceled = otaManager.isConnectedLocked()
        if (canceled) {
            otaUpgradeLogger.onText("取消升级", "蓝牙传输阶段")
            return BridgeResult(0, JsonNull, "cancelling")
        }
        return BridgeResult(409, null, "OTA is not active")
    }

    /** otaCheck：查询设备固件是否已是最新或暂无可用升级包。 */
    suspend fun otaCheck(params: String): BridgeResult {
        // Returns code 0 for both outcomes. The page tells them apart by the status field,
        // upToDate or unavailable, and an unavailable result carries the reason as message.
        val otaManager = otaUpgradeManager ?: return otaUnavailable()
        val payload = parseParams(params)
        val deviceName = payload["deviceName"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (deviceName.isBlank()) {
            return BridgeResult(400, null, "deviceName is required")
        }
        // 可选：设备当前固件版本号
        val currentVersion = payload["currentVersion"]?.jsonPrimitive?.contentOrNull?.trim()?.ifBlank { null }

        return when (val processed = otaManager.startOta(deviceName, currentVersion)) {
            OtaUpToDate -> BridgeResult(
                0,
                JsonObject(mapOf("status" to JsonPrimitive("upToDate"))),
                "ok",
            )
            is UnavailableResult -> BridgeResult(
                0,
                JsonObject(
                    mapOf(
                        "status" to JsonPrimitive("unavailable"),
                        "message" to JsonPrimitive(processed.reason),
                    ),
                ),
                "ok",
            )
        }
    }

    /**
     * details is the raw JSON text of the element, so a string value keeps its quotes and an
     * object is written as JSON. A missing details field is logged as empty text.
     */
    private fun otaLog(params: String): BridgeResult {
        val payload = parseParams(params)
        val event = payload["event"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (event.isBlank()) {
            return BridgeResult(400, null, "event is required")
        }
        val details = payload["details"]?.toString()
        otaUpgradeLogger.onText(event, details.orEmpty())
        return BridgeResult(0, JsonNull, "logged")
    }

    /**
     * Steps run in order: busy check, logging of the full payload (done before validation),
     * validation, downloader check, session setup, 0% progress, download, then handoff to
     * beginUpgrade. A missing fileSize defaults to 0, so download progress then stays at 0%.
     */
    suspend fun otaStart(params: String): BridgeResult {
        val otaManager = otaUpgradeManager ?: return otaUnavailable()
        if (otaManager.isUpgradeActive() || otaDownloadInProgress) {
            return otaBusy()
        }

        val payload = parseParams(params)   // 整体 payload（含固件包所有字段）
        val deviceName = payload["deviceName"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val sessionId = payload["sessionId"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val targetVersion = payload["targetVersion"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val downloadUrl = payload["downloadUrl"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val fileSize = payload["fileSize"]?.jsonPrimitive?.longOrNull ?: 0L
        val fileSha256 = payload["fileSha256"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        otaUpgradeLogger.onText("开始升级请求", payload.toString())

        if (deviceName.isBlank()) {
            return BridgeResult(400, null, "deviceName is required")
        }
        if (sessionId.isBlank() || targetVersion.isBlank()) {
            return BridgeResult(400, null, "firmware payload is required")
        }

        // 1) 确认下载器可用
        val downloader = firmwareDownloader
            ?: return BridgeResult(503, null, "firmware downloader unavailable")

        // Session id and device name are stored before downloading and are not cleared on the
        // failure returns below. toJsonElement reads them for every OTA event.
        this.otaSessionId = sessionId
        this.pendingOtaDeviceName = deviceName
        // Clears any cancel request left from an earlier session so that it cannot abort this
        // download.
        otaDownloadCancelRequested = false
        otaDownloadInProgress = true
        // 下载开始前先推送「下载 0%」状态
        otaManager.resultFlow.value = DownloadProgress(0L, fileSize)

        // 2) 下载升级包，进度回报给 OtaUpgradeManager
        val request = FirmwareDownloadRequest(
            fileSize,
            downloadUrl,
            fileSha256,
            sessionId,
        )
        // The downloader polls the cancel lambda and reports progress straight to the manager. Its
        // return value is the cached firmware file handed to beginUpgrade.
        val cacheFile = try {
            downloader.downloadFirmware(
                request,
                { otaDownloadCancelRequested },
                otaManager::reportDownloadProgress,
            )
        } catch (error: CancellationException) {
            // Cancellation publishes OtaDownloadCancelled so the OTA observer forwards a cancelled
            // phase, then returns 499.
            otaManager.resultFlow.value = OtaDownloadCancelled
            otaUpgradeLogger.onText("升级包下载取消", error.message.orEmpty())
            return BridgeResult(499, null, "cancelled")
        } catch (error: Throwable) {
            // The failure is classed by exception type: IOException becomes DownloadNetwork and
            // everything else becomes DownloadPackage. Both return 400 with the exception message.
            val reason = error.message ?: "firmware download failed"
            otaManager.resultFlow.value = FailedResult(
                reason,
                if (error is IOException) {
                    OtaFailureReason.DownloadNetwork
                } else {
                    OtaFailureReason.DownloadPackage
                },
            )
            otaUpgradeLogger.onText("升级包下载失败", reason)
            return BridgeResult(400, null, reason)
        } finally {
            // Runs on success too, so a later otaCancel goes to the transfer branch instead of
            // setting the download flag.
            otaDownloadInProgress = false
        }

        // 3) 交给 OtaUpgradeManager 开始升级
        val started = otaManager.beginUpgrade(
            deviceName,
            FirmwarePackage(cacheFile, targetVersion),
        )
        // When the manager refuses to start, the downloaded file is deleted, ignoring any failure
        // to delete.
        if (!started) {
            // 启动失败时删除已下载的升级包
            runCatching { cacheFile.delete() }
            // The 409 message comes from the manager's latest FailedResult when there is one,
            // otherwise a fixed text is used.
            val terminal = otaManager.results.value
            val message = (terminal as? FailedResult)?.reason ?: "OTA cannot be started"
            otaUpgradeLogger.onText("开始升级失败", message)
            return BridgeResult(409, null, message)
        }

        return BridgeResult(0, JsonNull, "started")
    }

    /**
     * Uses code 0 with status "unavailable", the same shape as otaCheck's unavailable result, so
     * the page treats "no OTA support" as "no package".
     */
    private fun otaUnavailable(): BridgeResult {
        return BridgeResult(
            0,
            JsonObject(
                mapOf(
                    "status" to JsonPrimitive("unavailable"),
                    "message" to JsonPrimitive("暂未提供可用升级包"),
                ),
            ),
            "ok",
        )
    }

    /**
     * Returned by every action that must not run alongside an active upgrade.
     */
    private fun otaBusy(): BridgeResult {
        return BridgeResult(409, null, "OTA upgrade is active")
    }

    /**
     * Refused while OTA is active. Without a live link the check throws, and handle turns that
     * into 500 carrying the disconnect message.
     */
    suspend fun requestFlashTransfer(): BridgeResult {
        if (otaUpgradeManager != null && otaUpgradeManager.isUpgradeActive()) {
            return otaBusy()
        }
        val client = client as BleHeartbeatManager
        // The round runs on its own; with no link the page hears it at once, as from the status query.
        check(client.connectionStateFlow.value == ConnectionState.CONNECTED) { "蓝牙已断开" }
        // Falls back to requesting flash status with 0 when flashSync is null, or when its call
        // yields null.
        flashSync?.requestTransfer() ?: client.requestFlashStatus(0)
        return BridgeResult(0, JsonNull, "ok")
    }

    suspend fun stopFlashTransfer(): BridgeResult {
        if (otaUpgradeManager != null && otaUpgradeManager.isUpgradeActive()) {
            return otaBusy()
        }
        val client = client as BleHeartbeatManager
        // Same pattern: with no flashSync, a device state query is sent instead of a stop.
        flashSync?.stopTransfer() ?: client.queryDeviceState()
        return BridgeResult(0, JsonNull, "ok")
    }

    /**
     * Refused while OTA is active. The frame is sent inside runGattOperation, and any exception
     * surfaces through handle as 500.
     */
    suspend fun confirmInstallation(): BridgeResult {
        if (otaUpgradeManager != null && otaUpgradeManager.isUpgradeActive()) {
            return otaBusy()
        }
        val client = client as BleHeartbeatManager
        client.runGattOperation(null) {
            client.sendFrame179()
        }
        return BridgeResult(0, JsonNull, "ok")
    }

    /**
     * 下发流程指令；安装、校准、结束指令只能由原生协调器发送。
     */
    suspend fun sendFlow(params: String): BridgeResult {
        if (otaUpgradeManager != null && otaUpgradeManager.isUpgradeActive()) {
            return otaBusy()
        }
        val payload = parseParams(params)
        val command = payload["command"]?.jsonPrimitive?.contentOrNull
            ?: return BridgeResult(400, null, "command is required")
        val mode = CalibrationMode.entries.firstOrNull { it.name == command.uppercase() }
            ?: return BridgeResult(400, null, "unsupported flow command")
        if (mode in listOf(CalibrationMode.INSTALL, CalibrationMode.CALIBRATE, CalibrationMode.END)) {
            return BridgeResult(403, null, "calibration flow commands must be sent by the native coordinator")
        }
        val client = client as BleHeartbeatManager
        val format = payload["format"]?.jsonPrimitive?.intOrNull ?: 0
        val rideOrder = payload["rideOrder"]?.jsonPrimitive?.intOrNull ?: 0
        val dataMode = payload["dataMode"]?.jsonPrimitive?.intOrNull ?: 0
        client.sendB2Flow(mode, format, rideOrder, dataMode, 0)
        return BridgeResult(0, JsonNull, "ok")
    }

    /**
     * Delegates to clearDeviceState with its own frame sender.
     */
    private suspend fun clearCalibrationFlags(): BridgeResult {
        return clearDeviceState(
            command = 0xB9,
            action = {
                (client as BleHeartbeatManager).sendFrame185()
            },
        )
    }

    /**
     * Delegates to clearDeviceState with its own frame sender.
     */
    private suspend fun clearDeviceFlash(): BridgeResult {
        return clearDeviceState(
            command = 0xB7,
            action = {
                (client as BleHeartbeatManager).sendFrame183()
            },
        )
    }

    /** 清除设备状态的公共流程：[command] 为对应指令码，[action] 执行清除。 */
    private suspend fun clearDeviceState(
        command: Int,
        action: suspend () -> Unit,
    ): BridgeResult {
        // The action runs inside coroutineScope. An exception from the send propagates to handle,
        // which maps it to 500; otherwise the result is always 0 "ok".
        return coroutineScope {
            action()
            BridgeResult(0, JsonNull, "ok")
        }
    }

    /**
     * Uppercases the address so the lookup matches how rememberScanned stores entries.
     */
    private fun recentlyScanned(address: String): Boolean {
        return scannedAddresses.contains(address.uppercase())
    }

    /**
     * Renames the saved device to deviceSn only when deviceSn is non-blank, the saved address
     * equals bleMac ignoring case, and the name differs. Example: saved name "X" with a matching
     * MAC and deviceSn "SN1" is saved as "SN1", and reconciled=true is returned.
     */
    private fun reconcileSavedDevice(params: String): BridgeResult {
        val payload = parseParams(params)
        val deviceSn = payload["deviceSn"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val bleMac = payload["bleMac"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val current = deviceStore.loadDevice()
        val macMatches = current != null && current.address.equals(bleMac, ignoreCase = true)
        val telemetryBound = !deviceSn.isBlank() && macMatches && current?.name != deviceSn
        if (telemetryBound) {
            deviceStore.saveDevice(current!!.copy(name = deviceSn))
        }
        return BridgeResult(
            0,
            JsonObject(mapOf("reconciled" to JsonPrimitive(telemetryBound))),
            "ok",
        )
    }

    /**
     * Feeds both lookups: the exact-address cache read by resolveConnectDevice and the uppercase
     * set read by recentlyScanned.
     */
    fun rememberScanned(device: RideDevice) {
        cachedDevices[device.address] = device
        scannedAddresses.add(device.address.uppercase())
    }

    /**
     * Always sends the saved device's name and address, which can differ from the device currently
     * being connected.
     */
    fun report(state: String, message: String) {
        val device = deviceStore.loadDevice()
        stateReporter?.invoke(state, message, device?.name.orEmpty(), device?.address.orEmpty())
    }

    /**
     * Name precedence is payload name, then the cached or saved name, then the address. Example:
     * an empty payload name with no cached or saved entry gives a device named after its address.
     * The cache lookup is exact, while the store lookup ignores case.
     */
    private fun resolveConnectDevice(address: String, payloadName: String): RideDevice {
        val cached = cachedDevices[address]
        val stored = cached ?: deviceStore.loadDevice()?.takeIf { it.address.equals(address, ignoreCase = true) }
        val device = RideDevice(
            address = address,
            name = payloadName.ifBlank { stored?.name.orEmpty() }.ifBlank { address },
            instanceId = stored?.instanceId,
        )
        // Overwrites any cached entry, so a later connect reuses this merged name and instanceId.
        cachedDevices[address] = device
        return device
    }

    /**
     * Only saves when the saved device's name already equals deviceSn, so reconcileSavedDevice may
     * need to rename it first. A missing or non-numeric instanceId gives 400.
     */
    private fun saveDeviceInstanceId(params: String): BridgeResult {
        val payload = parseParams(params)
        val deviceSn = payload["deviceSn"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val instanceId = payload["instanceId"]?.jsonPrimitive?.longOrNull
        val current = deviceStore.loadDevice()
        if (deviceSn.isBlank() || instanceId == null || current?.name != deviceSn) {
            return BridgeResult(400, null, "device instance ID cannot be saved")
        }
        deviceStore.saveDevice(current.copy(instanceId = instanceId))
        return BridgeResult(0, JsonNull, "saved")
    }

    /**
     * Logs the scan start before checking permission. The scanner fills the list until the timeout
     * cancels it, and whatever was found by then is returned. namePrefix is passed to the scanner
     * as its filter, and an empty prefix is passed as is.
     */
    suspend fun scanNearbyDevices(params: String): BridgeResult {
        connectionLogger.log("设备详情页", ConnectionAction.SCAN, LogStatus.STARTED, null)
        if (!permissionRequester.ensureBlePermission()) {
            return BridgeResult(403, null, "未授予附近设备权限，无法扫描蓝牙设备")
        }
        val payload = parseParams(params)
        val timeoutMs = timeoutMs(params)
        val namePrefix = payload["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val scanned = mutableListOf<RideDevice>()
        withTimeoutOrNull(timeoutMs) {
            scanner.scanDevices(scanned, namePrefix)
        }
        connectionLogger.log("设备详情页", ConnectionAction.SCAN, LogStatus.SUCCESS, "发现 ${scanned.size} 台设备")
        return BridgeResult(
            0,
            JsonObject(mapOf("devices" to JsonArray(scanned.map { it.toScanJson() }))),
            "ok",
        )
    }

    /**
     * Steps run in order: permission, QR scan, "searching" report, prefix check, name search,
     * connect. The connect skips discovery because findByName has just scanned for the device.
     * Each failure after the QR scan returns 400.
     */
    suspend fun scanQrAndConnect(params: String): BridgeResult {
        connectionLogger.log("设备详情页", ConnectionAction.QR_SCAN, LogStatus.STARTED, null)
        if (!permissionRequester.ensureBlePermission()) {
            return BridgeResult(403, null, "未授予附近设备权限，无法扫描蓝牙设备")
        }
        val timeoutMs = timeoutMs(params)
        val scannedName = qrCodeScanner.scanQr().trim()
        connectionLogger.log("设备详情页", ConnectionAction.QR_SCAN, LogStatus.SUCCESS, "识别到二维码")
        report("searching", "已识别二维码，正在扫描附近设备")
        if (!PrefixMatcher.matchesPrefix(scannedName)) {
            return BridgeResult(400, null, "unsupported device name")
        }
        val device = findByName(scannedName, timeoutMs)
            ?: run {
                report("failed", "未找到同名蓝牙设备")
                return BridgeResult(400, null, "device not found")
            }
        report("connecting", "已找到设备，正在连接")
        return connectDevice(device, timeoutMs, skipDiscover = true)
    }

    /**
     * Scan results carry no connection state, unlike toDeviceJson.
     */
    private fun RideDevice.toScanJson(): JsonElement = JsonObject(
        mapOf(
            "name" to JsonPrimitive(name),
            "macAddress" to JsonPrimitive(address),
        ),
    )

    /**
     * By default the state is the client's current connection state, not the state of this
     * particular device.
     */
    private fun RideDevice.toDeviceJson(state: String = toBridgeState((client as BleHeartbeatManager).connectionStateFlow.value)): JsonElement =
        JsonObject(
            mapOf(
                "name" to JsonPrimitive(name),
                "macAddress" to JsonPrimitive(address),
                "connectionState" to JsonPrimitive(state),
            ),
        )

    /**
     * A missing, non-numeric or non-positive timeoutMs falls back to 45000 ms.
     */
    private fun timeoutMs(params: String): Long =
        parseParams(params)["timeoutMs"]?.jsonPrimitive?.longOrNull?.takeIf { it > 0L } ?: DEFAULT_SCAN_TIMEOUT_MS

    /**
     * Blank params parse as an empty object. JSON that is not an object throws, and handle reports
     * that as 500.
     */
    private fun parseParams(params: String): JsonObject =
        Json.parseToJsonElement(params.ifBlank { "{}" }).jsonObject

    /** The page's connection event: state and message, with the saved device's name and address. */
    fun connectionStatePayload(state: ConnectionState): JsonElement {
        val device = deviceStore.loadDevice()
        return buildJsonObject {
            put("state", toBridgeState(state))
            put("message", connectionMessage(state))
            put("name", device?.name.orEmpty())
            put("macAddress", device?.address.orEmpty())
        }
    }

    /** The page's OTA event: the session's device, id and generation, the phase and its values. */
    fun DownloadStatus.toJsonElement(): JsonElement = buildJsonObject {
        put("deviceName", activeOtaDeviceName.orEmpty())
        put("sessionId", activeOtaSessionId.orEmpty())
        put("generation", activeOtaGeneration)
        // Statuses not listed fall back to their class's simple name with a lowercase first
        // letter. Example: a class named OtaUpToDate becomes phase "otaUpToDate".
        when (val status = this@toJsonElement) {
            is DownloadProgress -> { put("phase", "downloading"); put("sentBytes", status.downloadedBytes); put("totalBytes", status.totalBytes) }
            is TransferProgress -> { put("phase", "transferring"); put("sentBytes", status.sentBytes); put("totalBytes", status.totalBytes) }
            is FailedResult -> {
                put("phase", "failed")
                put("message", status.reason)
                // The recovery reason is the enum entry's name with its first letter lowercased.
                status.recoveryReason?.let { put("recoveryReason", it.name.replaceFirstChar(Char::lowercaseChar)) }
            }
            DownloadStatus.OtaDownloadCancelled -> put("phase", "cancelled")
            DownloadStatus.OutcomeUnconfirmed -> { put("phase", "outcomeUnconfirmed"); put("recoveryReason", "outcomeUnconfirmed") }
            else -> put("phase", status.javaClass.simpleName.replaceFirstChar(Char::lowercaseChar))
        }
    }

    /**
     * Lowercase names used both in device JSON and in connection events.
     */
    fun toBridgeState(state: ConnectionState): String = when (state) {
        ConnectionState.CONNECTED -> "connected"
        ConnectionState.CONNECTING -> "connecting"
        ConnectionState.RECONNECTING -> "reconnecting"
        ConnectionState.DISCONNECTED -> "disconnected"
    }

    /**
     * Does nothing without a manager or while a previous observer is active. Each result is logged
     * through logOtaState before being forwarded to the current otaStateReporter, and
     * collectStateChanges runs as a child of the same job.
     */
    private fun startObservingOtaState() {
        val otaManager = otaUpgradeManager ?: return
        if (otaStateObserveJob?.isActive == true) return
        otaStateObserveJob = scope.launch {
            launch { collectStateChanges(otaManager) }
            otaManager.results.collect { state ->
                logOtaState(state)
                otaStateReporter?.invoke(state)
            }
        }
    }

    /**
     * 当前待升级设备名；尚未记录时回退到 [OtaUpgradeManager.expectedDevice]。
     */
    val activeOtaDeviceName: String? get() =
        pendingOtaDeviceName ?: otaUpgradeManager?.expectedDevice

    /**
     * 当前 OTA 会话标识。
     */
    val activeOtaSessionId: String? get() = otaSessionId

    /** 当前 OTA 会话世代号（[OtaUpgradeManager.generation]）。 */
    val activeOtaGeneration: Long get() = otaUpgradeManager?.generation ?: 0

    /**
     * Launches watchConnectionRoutine on the handler's scope. The isActive guard lets a finished
     * watcher be restarted by the next setter call.
     */
    private fun startObservingConnectionState() {
        if (stateObserveJob?.isActive == true) return
        stateObserveJob = scope.launch { watchConnectionRoutine() }
    }

    private companion object {
        /**
         * Default budget for scans and connects when params give no valid timeoutMs.
         */
        const val DEFAULT_SCAN_TIMEOUT_MS = 45000L
        /**
         * Upper bound on targeted discovery before connect, whatever the caller's budget.
         */
        const val MAX_TARGET_DISCOVER_TIMEOUT_MS = 8000L
        /**
         * Minimum time to wait for CONNECTED, even when discovery used up the whole budget.
         */
        const val MIN_CONNECT_TIMEOUT_MS = 1000L
    }
}
