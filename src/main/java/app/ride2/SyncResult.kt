package app.ride2

/** Outcome of one RideFinishSyncer run: RETRY leaves due work for a later run. */
enum class SyncResult {
    SUCCESS,
    RETRY,
}
