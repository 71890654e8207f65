/*
 * Suspends on the receiver's check() and returns whatever it returns.
 */
package app.login

import app.pending.PendingCheckSource

suspend fun PendingCheckSource.markPendingAndRefreshInternal() = check()
