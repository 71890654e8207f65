package app.ride3

import scooter.link.RideFrame

/** Logging entry points; the frame hooks do nothing unless overridden. */
interface Logger {
    /**
     * Default no-op bodies let implementers override only log.
     */
    fun logFrame(frame: RideFrame) {
    }

    fun log(
        tag: String,
        message: String? = null,
        code: Int? = null,
        frame: RideFrame? = null,
        error: Throwable? = null
    )

    fun traceFrame(frame: RideFrame?) {
    }
}

/** [Logger.log] of an event without a frame: [command] is the command byte, [throwable] the failure. */
fun Logger.record(event: String, details: String? = null, command: Int? = null, throwable: Throwable? = null) =
    log(event, details, command, null, throwable)
