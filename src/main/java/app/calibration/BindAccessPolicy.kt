package app.calibration

import kotlinx.coroutines.CompletableDeferred

/**
 * 绑定访问权限决策。
 */
object BindAccessPolicy {
    private const val BIND_STATUS_UNBOUND = "unbound"
    private const val BIND_STATUS_BOUND = "bound"

    /** Guards the pending results below; each is read, completed and cleared under it. */
    @JvmField
    val lock = Any()

    /** The waiting BLE permission request, completed by BlePermissionActivity. */
    @JvmField
    var lastResult: CompletableDeferred<Boolean>? = null

    /** The waiting QR scan, completed with the scanned text by QrScanActivity. */
    @JvmField
    var pendingScan: CompletableDeferred<String>? = null

    /** Completed when the calibration screen closes. */
    @JvmField
    var resultSink: CompletableDeferred<Unit>? = null

    /**
     * 根据「查询是否成功」「绑定状态」「账号」「设备主账号」决定是否允许继续。
     */
    @JvmStatic
    fun decideBindAccess(
        isQuerySuccess: Boolean,
        bindStatus: String?,
        currentAccountId: Long?,
        devicePrimaryAccountId: Long?
    ): CalibrationAction = when {
        // A failed query blocks before the bind status is even read.
        !isQuerySuccess -> CalibrationAction.BLOCK_QUERY_FAILURE
        bindStatus == BIND_STATUS_UNBOUND -> CalibrationAction.ALLOW
        // A null primary id never matches, even when the current id is null too.
        bindStatus == BIND_STATUS_BOUND && devicePrimaryAccountId != null && currentAccountId == devicePrimaryAccountId ->
            CalibrationAction.ALLOW
        // Any other status, null included, falls through to query failure.
        bindStatus == BIND_STATUS_BOUND -> CalibrationAction.BLOCK_BOUND
        else -> CalibrationAction.BLOCK_QUERY_FAILURE
    }
}
