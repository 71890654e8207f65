package app.time

import javax.inject.Inject

/** The system clock. The companion is the shared instance for callers that take no injection. */
class SystemTimeProvider @Inject constructor() : TimeProvider {
    override fun nowMillis(): Long = System.currentTimeMillis()

    companion object : TimeProvider {
        override fun nowMillis(): Long = System.currentTimeMillis()
    }
}
