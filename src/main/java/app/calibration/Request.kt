/*
 * Pairs a Boolean deferred to complete with a shouldLaunch flag.
 */
package app.calibration

import kotlinx.coroutines.CompletableDeferred

data class Request(
    val result: CompletableDeferred<Boolean>, val shouldLaunch: Boolean)
