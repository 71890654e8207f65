/*
 * Appends one pipe-separated line per dashboard entry to a log file, rotating before any write
 * that would pass 5 MB. Rotation moves .1 to .2, replacing it, then the live file to .1, so at
 * most two old files remain. Writes on the same absolute path share one lock.
 */
package app.ride5

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 实时仪表盘日志写入器：追加写入并执行 5 MB 轮转。 */
class RideLogWriter(private val logFile: File) {
    private val clock: () -> Long = CurrentTimeMillisFunction
    /**
     * Interning makes writers for equal paths lock the same string object.
     */
    private val lockKey = logFile.absolutePath.intern()

    fun appendLog(entry: RideDashboardLogEntry) { synchronized(lockKey) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(clock.invoke()))
        val record = buildString { append(timestamp); append(" | trigger=").append(entry.trigger.name); append(" | session=").append(entry.sessionState); append(" | connection=").append(entry.connectionState ?: "-"); append(" | speed=").append(entry.speedKmh); append(" | accel=").append(entry.accelerationMps2); append(" | slope%=").append(entry.slopePercent); append(" | slopeLevel=").append(entry.slopeLevel); append(" | realtimeSlope=").append(entry.displayRealtimeSlope); append(" | score=").append(entry.score); append(" | cadence=").append(entry.cadence); append(" | posture=").append(entry.posture); append(" | postureLabel=").append(entry.postureLabel); append(" | pitch=").append(entry.pitchDegrees); append(" | roll=").append(entry.rollDegrees); append(" | mileageKm=").append(entry.mileageKm); append(" | elapsed=").append(entry.elapsedSecs); append(" | calories=").append(entry.caloriesKcal); append(" | hasGps=").append(entry.hasLocationSample); append(" | deviceMetrics=").append(entry.deviceMetricsAvailable); append(" | speedSource=").append(entry.speedSource); append(System.lineSeparator()) }
        logFile.parentFile?.mkdirs()
        // The record is measured in UTF-8 bytes. A 5,242,800-byte file plus a 100-byte record
        // exceeds 5,242,880, so rotation runs first and the record starts a fresh file.
        if (logFile.exists() && logFile.length() + record.toByteArray(Charsets.UTF_8).size > 5 * 1024 * 1024L) {
            // Counting down moves .1 to .2 before the live file takes .1; the other order would
            // overwrite .1.
            for (rotateIndex in 2 downTo 1) { val source = if (rotateIndex == 1) logFile else rotatedFile(rotateIndex - 1); if (source.exists()) Files.move(source.toPath(), rotatedFile(rotateIndex).toPath(), StandardCopyOption.REPLACE_EXISTING) }
        }
        logFile.appendText(record)
    } }

    /**
     * The index follows the full path, as in ride.log.2.
     */
    fun rotatedFile(index: Int): File = File("${logFile.path}.$index")
}
