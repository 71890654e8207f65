/*
 * Pairs a log file with an interned-path lock and numbered ".N" rotation names.
 */
package app.ride3

import java.io.File

class LogFileNaming(val file: File) {
    val clock: () -> Long = System::currentTimeMillis
    val lock = file.absolutePath.intern()

    fun rotatedFile(index: Int): File = File("${file.path}.$index")
}
