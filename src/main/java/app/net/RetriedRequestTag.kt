package app.net

/**
 * Tag on a request that [SessionRefreshInterceptor] already retried after a token refresh.
 */
object RetriedRequestTag
