package com.valvivio.novuto.core.data.auth

/**
 * 依 session 決定前往 Login 或 Main。
 *
 * access token 為空白，或 `expiresAt` 已到期時回到 Login；
 * `expiresAt <= 0` 視為沒有到期時間，直接放行到 Main。
 */
class AuthSessionGate {
    fun route(
        session: AuthSession?,
        nowMillis: Long,
    ): AuthSessionRoute {
        val token = session?.accessToken?.takeIf { it.isNotBlank() } ?: return AuthSessionRoute.Login
        // A token expiring exactly at `nowMillis` already counts as expired.
        if (session.expiresAt > 0L && session.expiresAt <= nowMillis) return AuthSessionRoute.Login
        return AuthSessionRoute.Main(accessToken = token)
    }
}
