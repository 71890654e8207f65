package app.ride3

import java.io.File

class LogFileNaming(private val file: File) {
    private val clock: () -> Long = System::currentTimeMillis
    private val path = file.absolutePath.intern()

    /**
     * This uses the same suffix scheme as the loggers' archives: path, then a dot, then the index.
     */
    fun rotatedFile(index: Int): File = File("${file.path}.$index")
}
