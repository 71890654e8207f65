package app.download

/**
 * Install state of one posture video pack (DownloadManager.states).
 */
sealed class PackState

/** The pack is complete on disk. */
object PackReady : PackState()

/** Not on disk yet and no download running. */
object Installing : PackState()

/** The last download failed; startDownload tries again. */
object DownloadFailed : PackState()
