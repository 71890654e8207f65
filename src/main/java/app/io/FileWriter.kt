package app.io

import b5.k_2
import b5.r_2
import b5.s_2
import b5.w
import b5.z_2

class FileWriter(fileSystem: s_2, file: w) : FileSinkBase(fileSystem, file) {

    // Serializes the value through a buffered sink on a read/write handle, then flushes the handle.
    suspend fun writeTo(value: Any?) {
        // Writing after the scope is closed fails here with an IllegalStateException before any
        // handle is opened.
        check(!closed.flag.get()) { "This scope has already been closed." }
        val handle: r_2 = fileSystem.g(file)
        // use closes the handle even when serialization throws.
        handle.use {
            val sink: k_2 = r_2.b(handle)
            z_2(sink).use { bufferedSink ->
                serializer.writeTo(value, bufferedSink)
                handle.flush()
            }
        }
    }
}
