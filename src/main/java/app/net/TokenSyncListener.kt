package app.net

/**
 * Told about the session's token changes. The session bridge hands the tokens of a successful
 * refresh to it, on the main thread.
 */
interface TokenSyncListener
