/*
 * Appends one text line per location sample to a log file while the session is ACTIVE or PAUSED.
 * Writes are serialized per file path. Before each append, the file is rotated if the new line
 * would push it past 5 MiB, keeping the current file plus at most two numbered backups.
 */
package app.ride2

import app.map.GeoPoint
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SampleLogger(val file: File) {
    private val clock: () -> Long = System::currentTimeMillis
    /**
     * The interned path string acts as a shared monitor, so every instance in this JVM that writes
     * the same path serializes its writes.
     */
    private val lock = file.absolutePath.intern()

    fun append(sample: GeoPoint, sessionState: DeviceState, accepted: Boolean) {
        if (sessionState != DeviceState.ACTIVE && sessionState != DeviceState.PAUSED) {
            return
        }
        synchronized(lock) {
            // The timestamp is the wall-clock time of the write, not of the sample.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(clock()))
            val line = buildString {
                append(timestamp)
                append(" | session=")
                append(sessionState.name)
                append(" | accepted=")
                append(accepted)
                append(" | lat=")
                append(sample.position.latitude)
                append(" | lng=")
                append(sample.position.longitude)
                append(" | speedMps=")
                append(sample.speedMps)
                append(" | bearingDeg=")
                append(sample.bearingDeg)
                append(" | altitude=")
                append(sample.altitude)
                append(" | accurateFix=")
                append(sample.accurateFix)
            } + System.lineSeparator()
            rotateIfNeeded(line)
            file.appendText(line)
        }
    }

    // Shifts file -> file.1 -> file.2 when the next line would exceed the size limit.
    private fun rotateIfNeeded(line: String) {
        val parent = file.parentFile
        // Creating the directory first lets appendText create the file in a fresh directory.
        parent?.mkdirs()
        if (!file.exists()) return
        val nextSize = file.length() + line.toByteArray(Charsets.UTF_8).size
        if (nextSize <= MAX_FILE_BYTES) return
        // Counting down moves file.1 to file.2 before moving file to file.1, so only the old
        // file.2 is overwritten; after that, file no longer exists and appendText starts a new
        // one.
        for (index in MAX_BACKUP_FILES downTo 1) {
            val source = if (index == 1) file else rotatedFile(index - 1)
            if (!source.exists()) continue
            Files.move(
                source.toPath(),
                rotatedFile(index).toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    private fun rotatedFile(index: Int): File = File("${file.path}.$index")

    private companion object {
        const val MAX_FILE_BYTES = 5_242_880L
        const val MAX_BACKUP_FILES = 2
    }
}
