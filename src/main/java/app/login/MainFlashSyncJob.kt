/*
 * Handles a disconnected Bluetooth device once, using the restored flag, and triggers home flash
 * sync on every call while connected.
 */
package app.login

import ble.handleBleNotConnected
import com.valvivio.novuto.MainActivity

/**
 * 首页根据骑行蓝牙连接状态执行的任务。
 */
suspend fun MainActivity.mainFlashSyncJob() {
    // 蓝牙未连接时只处理一次
    if (!bleClient.isConnected() && !this.restored) {
        // The flag is set before the handler runs, so later calls skip this branch.
        this.restored = true
        handleBleNotConnected(this)
    }

    // 已连接时触发首页闪存同步
    if (bleClient.isConnected()) {
        homeFlashSyncCoordinator.onConnected()
    }
}
