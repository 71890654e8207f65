package com.valvivio.novuto.core.data.auth

/**
 * 記憶體內的 access/refresh token 持有者。
 */
class AuthTokenHolder {
    /**
     * Volatile makes writes from a refresh thread visible to other readers. The two fields are
     * still written separately, not as one unit.
     */
    @Volatile
    var accessToken: String? = null
        private set

    @Volatile
    var refreshToken: String? = null
        private set

    /**
     * 設定 token。
     *
     * - [refresh] 為 null 時保留既有 refreshToken
     * - 任一塊給空白字串一律當作 null（視為清除）
     */
    fun update(access: String?, refresh: String? = null) {
        // The access token is always overwritten, even with null.
        accessToken = access?.takeIf { it.isNotBlank() }
        if (refresh != null) {
            refreshToken = refresh.takeIf { it.isNotBlank() }
        }
    }

    /** 清除所有 token。 */
    fun clear() {
        accessToken = null
        refreshToken = null
    }
}
