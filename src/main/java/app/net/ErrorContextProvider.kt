package app.net

/**
 * Supplies the access token in use, for the Authorization header and for failure diagnostics
 * (which log only a summary of it).
 */
interface ErrorContextProvider {
    fun currentAccessToken(): String?
}
