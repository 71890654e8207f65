package app.time

/** Wall-clock time in milliseconds since the epoch; injected so that tests can fix the clock. */
interface TimeProvider {
    fun nowMillis(): Long

    fun epochMillis(): Long = nowMillis()

    fun currentTimeMillis(): Long = nowMillis()
}
