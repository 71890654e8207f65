package app.net

import java.io.IOException

/**
 * Thrown by [OfflineInterceptor] when the device has no internet; an IOException, so callers map
 * it to a network error.
 */
class OfflineException(message: String) : IOException(message)
