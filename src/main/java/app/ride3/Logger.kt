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
