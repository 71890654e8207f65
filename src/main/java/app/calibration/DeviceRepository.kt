package app.calibration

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
        deviceCode: String,
        timestamp: String,
        sign: String,
        userId: String
    ): BindResult {
        // Any exception from bind becomes a null response, which yields success = false and a null
        // message.
        val response = runCatching {
            deviceApi.bind(
                DeviceBindRequest(
                    deviceCode,
                    timestamp,
                    sign,
                    userId
                )
            )
        }.getOrNull()
        return BindResult(
            success = response?.isSuccess() == true,
            message = response?.msg
        )
    }

    suspend fun fetchDeviceStatus(deviceCode: String): BindAccessDecision {
        val status = runCatching { deviceApi.fetchStatus(deviceCode) }.getOrNull()
        val info = status?.data
        // Overwritten on every call. It becomes null when the request fails or instanceId is not
        // numeric.
        cachedInstanceId = info?.instanceId?.toLongOrNull()
        val isSuccess = status?.isSuccess() == true
        // resumeAction() is invoked on every call, even when the status request failed.
        return BleSessionHolder.decideBindAccess(
            success = isSuccess,
            bindStatus = info?.bindStatus,
            boundUserId = info?.boundUserId,
            actionCallback = resumeAction()
        )
    }

    suspend fun fetchBindResult(deviceCode: String): QrDeviceResolution {
        val bindInfo = runCatching { deviceApi.fetchBindInfo(deviceCode) }.getOrNull()
        val info = bindInfo?.data
        cachedInstanceId = info?.instanceId?.toLongOrNull()
        val isSuccess = bindInfo?.isSuccess() == true
        val resultCode = bindInfo?.code
        val decision = BleSessionHolder.decideBindAccess(
            success = isSuccess,
            bindStatus = info?.bindStatus,
            boundUserId = info?.boundUserId,
            actionCallback = resumeAction()
        )
        // success reflects only the response, independent of the access decision.
        return QrDeviceResolution(
            success = isSuccess,
            resultCode = resultCode,
            deviceInfo = info,
            action = decision,
            message = bindInfo?.msg
        )
    }
}
