package app.ride.finish

/** Called as the finished ride's queued points upload: chunks flushed so far, and in total. */
typealias FinishOptions = (FinishProgress) -> Unit

data class FinishProgress(val flushedChunks: Int, val totalChunks: Int)
