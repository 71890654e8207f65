/*
 * Keeps parallel deques of speed and slope samples, accepting at most one pair per second and
 * dropping anything older than five minutes. Every public method is synchronized, and each reader
 * trims before reading, so stale samples go even when no new sample arrives.
 */
package app.ride5

import app.time.TimeProvider
import javax.inject.Inject
import javax.inject.Singleton

/** 实时仪表盘图表数据仓库：保留最近 5 分钟，按 1 秒节流采样。 */
@Singleton
class ChartHistory @Inject constructor(
    private val timeProvider: TimeProvider,
) {
    private val speedSamples = ArrayDeque<ChartSample>()
    private val slopeSamples = ArrayDeque<ChartSample>()

    private var lastSampleTime = 0L

    @Synchronized
    fun addSample(speed: Float, slope: Float) {
        val now = System.currentTimeMillis()
        // A zero lastSampleTime lets the first sample through; after one at 10_000 ms, a call at
        // 10_999 is dropped and one at 11_000 is kept.
        if (lastSampleTime != 0L && now - lastSampleTime < 1000L) return
        lastSampleTime = now
        speedSamples.add(ChartSample(now, speed))
        slopeSamples.add(ChartSample(now, slope))
        trimOldSamples(now)
    }

    @Synchronized fun getSpeeds(): ArrayList<Float> { trimOldSamples(System.currentTimeMillis()); val result = ArrayList<Float>(speedSamples.size); speedSamples.forEach { result.add(it.value) }; return result }
    @Synchronized fun getSlopes(): ArrayList<Float> { trimOldSamples(System.currentTimeMillis()); val result = ArrayList<Float>(slopeSamples.size); slopeSamples.forEach { result.add(it.value) }; return result }
    /**
     * Only the speed deque is read: addSample appends to both deques with the same timestamp.
     */
    @Synchronized
    /** 返回历史曲线最近样本时间。 */
    fun getLatestTime(): Long? { trimOldSamples(System.currentTimeMillis()); return speedSamples.lastOrNull()?.atMs }
    /**
     * Resetting lastSampleTime lets the next addSample through at once.
     */
    @Synchronized fun clear() { speedSamples.clear(); slopeSamples.clear(); lastSampleTime = 0L }

    private fun trimOldSamples(now: Long) {
        // The strict comparison keeps a sample exactly at the cutoff. With now at 400_000, a
        // sample at 100_000 stays.
        val cutoffTime = now - CHART_HISTORY_WINDOW_MS
        while (speedSamples.isNotEmpty() && speedSamples.first().atMs < cutoffTime) speedSamples.removeFirst()
        while (slopeSamples.isNotEmpty() && slopeSamples.first().atMs < cutoffTime) slopeSamples.removeFirst()
    }

    private companion object { const val CHART_HISTORY_WINDOW_MS = 5 * 60 * 1000L }
}
