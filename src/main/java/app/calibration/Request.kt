package app.calibration

/**
 * Equality and copy cover both the result and its shouldLaunch flag.
 */
data class Request(
    val result: q4.o_2<*>, val shouldLaunch: Boolean)
