package app.ride2

import app.net.NetworkConnectivityChecker

/** 骑行同步使用的网络状态：离线时结束/暂停/恢复留待后台同步。 */
class NetworkCheckerHolder(val networkChecker: NetworkConnectivityChecker) {
    fun isConnected(): Boolean = networkChecker.isOnline()
}
