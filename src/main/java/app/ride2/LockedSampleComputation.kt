/*
 * Updates the accumulator's altitude with the given value and timestamp while holding rideMutex,
 * and returns the Float that update yields.
 */
package app.ride2

import kotlinx.coroutines.sync.withLock

/** 持有 rideMutex 时按给定数值与时间戳计算一次采样结果。 */
internal class LockedSampleComputation(
    private val owner2: RideSessionController,
    private val initialValue: Double,
    private val startTime: Long,
) {
    suspend fun compute(): Float {
        return owner2.rideMutex.withLock {
            owner2.metricsAccumulator.updateAltitude(initialValue, startTime)
        }
    }
}
