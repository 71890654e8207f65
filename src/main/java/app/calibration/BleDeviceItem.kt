package app.calibration

import app.ride3.ConnectionState
import app.ride3.RideDevice

/**
 * 蓝牙设备列表项，包含设备基础信息与连接状态。
 */
data class BleDeviceItem(
    val device: RideDevice,
    val connectionState: ConnectionState,
)
