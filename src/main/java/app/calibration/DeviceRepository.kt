/*
 * Wraps the calibration API for binding and device lookups, turning any thrown API call into a
 * null response so a failed request is reported as unsuccessful. The status and bind-info lookups
 * both store the returned instanceId. They pass the bind status, the bound user and the account id
 * from resumeAction to BindAccessPolicy.decideBindAccess.
 */
package app.calibration

import app.api.CalibrationApi
import com.valvivio.novuto.core.network.dto.DeviceBindRequest

/**
 * 设备相关仓库：绑定与状态查询。
 * 接口异常时按空响应处理。
 */
class DeviceRepository(
    private val deviceApi: CalibrationApi,
    private val resumeAction: suspend () -> Long?
) {
    // 缓存状态查询返回的 instanceId
    var cachedInstanceId: Long? = null
        private set

    suspend fun bindDevice(
        sn: String,
        bindType: String,
        qrURL: String?,
        bleMac: String?
    ): BindResult {
        val response = runCatching {
            deviceApi.bind(
                DeviceBindRequest(
                    sn,
                    bindType,
                    qrURL,
                    bleMac
                )
            )
        }.getOrNull()
        // With no response, isSuccess is false and message is null.
        return BindResult(
            isSuccess = response?.isSuccess == true,
            message = response?.msg
        )
    }

    suspend fun fetchDeviceStatus(deviceCode: String): CalibrationAction {
        val status = runCatching { deviceApi.fetchStatus(deviceCode) }.getOrNull()
        val info = status?.data
        // Every lookup overwrites the cache, so a failed call or a non-numeric id leaves it null.
        cachedInstanceId = info?.instanceId?.toLongOrNull()
        val isSuccess = status?.isSuccess == true
        // resumeAction runs after the request, once per lookup, to supply the current account id.
        return BindAccessPolicy.decideBindAccess(
            isQuerySuccess = isSuccess,
            bindStatus = info?.bindStatus,
            devicePrimaryAccountId = info?.boundUserId,
            currentAccountId = resumeAction()
        )
    }

    suspend fun fetchBindResult(deviceCode: String): QrDeviceResolution {
        val bindInfo = runCatching { deviceApi.fetchBindInfo(deviceCode) }.getOrNull()
        val info = bindInfo?.data
        cachedInstanceId = info?.instanceId?.toLongOrNull()
        val isSuccess = bindInfo?.isSuccess == true
        val resultCode = bindInfo?.code
        val decision = BindAccessPolicy.decideBindAccess(
            isQuerySuccess = isSuccess,
            bindStatus = info?.bindStatus,
            devicePrimaryAccountId = info?.boundUserId,
            currentAccountId = resumeAction()
        )
        // The raw success flag and code are returned next to the decision, so callers can tell a
        // failed query from a denied bind.
        return QrDeviceResolution(
            isSuccess = isSuccess,
            code = resultCode,
            device = info,
            decision = decision,
            message = bindInfo?.msg
        )
    }
}
