/*
 * Coordinates installation and posture calibration over BLE. Calls from pages and heartbeat-driven
 * updates all run under one mutex and share pendingAction, so a command goes out only when the
 * wanted action differs from the pending one. The active page decides whether a raised heartbeat
 * flag means keep calibrating or send a stop. Stop actions send a stop command, and start actions
 * send a B2 flow built from the stored device's saved flow configuration.
 */
package app.ride2

import app.ride3.BleClient
import app.ride3.BleHeartbeatManager
import app.ride3.CalibrationMode
import app.ride3.CalibrationStopCommand
import app.ride3.ConnectionState
import app.ride3.DeviceStore
import app.ride3.RideFlowConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import scooter.link.Heartbeat

/** The calibration coordinator's name in its collectors (ConnectionStateWatcher, DeviceStateCollector). */
typealias LuminanceSampler = CalibrationController

class CalibrationController(
    internal val bleClient: BleClient,
    private val deviceStore: DeviceStore
) {
    /**
     * Serializes every connection check, pendingAction change and dispatch, so page calls and
     * heartbeats never interleave.
     */
    internal val mutex = Mutex()
    /**
     * NONE means no action is being held. It is reset to NONE on dispatch failure, on a heartbeat
     * with no flags, and before a restart.
     */
    internal val pendingAction = MutableStateFlow(CalibrationAction.NONE)
    /**
     * Set by setActivePage and read only when a heartbeat is mapped to an action.
     */
    private val activePage = MutableStateFlow(DismissDirection.NONE)

    /** Runs the two collectors for as long as the app does. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // A dropped link clears the pending action; each heartbeat updates the calibration state.
        scope.launch { ConnectionStateWatcher(this@CalibrationController)() }
        scope.launch { DeviceStateWatcher2(this@CalibrationController)() }
    }

    fun setActivePage(page: DismissDirection) { activePage.value = page }

    suspend fun startCalibration(action: CalibrationAction) {
        // STOP_* and NONE are rejected with IllegalArgumentException before the lock is taken.
        require(action == CalibrationAction.INSTALL || action == CalibrationAction.POSTURE) {
            "Only installation or posture calibration can be started from a page"
        }
        mutex.withLock {
            if (bleClient.connectionStateFlow.value != ConnectionState.CONNECTED)
                error("蓝牙已断开")
            // Rethrows a dispatch failure to the caller; by then update has already reset
            // pendingAction to NONE.
            update(action).getOrThrow()
        }
    }

    suspend fun stopInstallation() {
        mutex.withLock {
            if (bleClient.connectionStateFlow.value != ConnectionState.CONNECTED)
                error("蓝牙已断开")
            update(CalibrationAction.STOP_INSTALLATION).getOrThrow()
        }
    }

    suspend fun stopPosture() {
        mutex.withLock {
            if (bleClient.connectionStateFlow.value != ConnectionState.CONNECTED)
                error("蓝牙已断开")
            update(CalibrationAction.STOP_POSTURE).getOrThrow()
        }
    }

    suspend fun restartCalibration(action: CalibrationAction) {
        require(action == CalibrationAction.INSTALL || action == CalibrationAction.POSTURE) {
            "Only installation or posture calibration can be restarted from a page"
        }
        mutex.withLock {
            if (bleClient.connectionStateFlow.value != ConnectionState.CONNECTED)
                error("蓝牙已断开")
            // Clearing first defeats the duplicate check in update. For example, with POSTURE
            // pending, restartCalibration(POSTURE) sends the flow again instead of returning
            // early.
            pendingAction.value = CalibrationAction.NONE
            update(action).getOrThrow()
        }
    }

    // Failures while applying the heartbeat's action are not rethrown here.
    suspend fun updateCalibrationState(hb: Heartbeat) {
        mutex.withLock {
            // Unlike the page calls, a heartbeat arriving while disconnected is dropped silently.
            if (bleClient.connectionStateFlow.value != ConnectionState.CONNECTED) return
            val inst = hb.installationFlag == 1
            val posture = hb.postureFlag == 1
            val page = activePage.value
            // A flag matching the open page continues that calibration, and the installation flag
            // is tested before the posture flag. Example: installationFlag=1, postureFlag=1, page
            // POSTURE gives STOP_INSTALLATION.
            val new = when {
                inst && page == DismissDirection.INSTALLATION -> CalibrationAction.INSTALL
                posture && page == DismissDirection.POSTURE -> CalibrationAction.POSTURE
                inst -> CalibrationAction.STOP_INSTALLATION
                posture -> CalibrationAction.STOP_POSTURE
                else -> CalibrationAction.NONE
            }
            // With neither flag set, nothing is sent and the pending action is cleared.
            if (new == CalibrationAction.NONE) {
                pendingAction.value = CalibrationAction.NONE
                return
            }
            update(new)
        }
    }

    // Sends the action unless it is already the pending one; on failure the pending action is cleared.
    private suspend fun update(action: CalibrationAction): Result<Unit> {
        // A repeated heartbeat or request for the already pending action sends nothing.
        if (pendingAction.value == action) return Result.success(Unit)
        pendingAction.value = action
        return runCatching { dispatchAction(action) }
            .onFailure { pendingAction.value = CalibrationAction.NONE }
    }

    private suspend fun dispatchAction(action: CalibrationAction) {
        when (action) {
            CalibrationAction.STOP_INSTALLATION ->
                bleClient.runGattOperation(null, CalibrationStopCommand(bleClient as BleHeartbeatManager, 0))
            CalibrationAction.STOP_POSTURE ->
                bleClient.runGattOperation(null, CalibrationStopCommand(bleClient as BleHeartbeatManager, 1))
            else -> {
                // A missing or blank device name raises an error, which update turns into a
                // failure with pendingAction cleared.
                val deviceName = (deviceStore.loadDevice())?.name?.takeIf { !it.isBlank() }
                    ?: error("未找到已连接的骑行设备")
                // The flow configuration is looked up by device name, and the default is used when
                // none is saved.
                val config = deviceStore.loadFlowConfig(deviceName) ?: RideFlowConfiguration.defaultConfiguration
                val mode = when (action) {
                    CalibrationAction.INSTALL -> CalibrationMode.INSTALL
                    CalibrationAction.POSTURE -> CalibrationMode.CALIBRATE
                    else -> return
                }
                bleClient.sendB2Flow(mode, config.dataFormat, 0, 0, config.vehicleType)
            }
        }
    }

    private companion object
}
