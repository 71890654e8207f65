package app.net

/**
 * The session side the HTTP stack talks to: the access token in use and a blocking token refresh
 * for [SessionRefreshInterceptor].
 */
interface AuthBridge {
    fun currentAccessToken(): String?

    /** Refreshes the session on the calling thread; true once a new access token is in place. */
    fun tryRefreshBlocking(): Boolean
}
