package app.sync

/**
 * A sync step that ReceiverRouter case 4 runs under a 10 s timeout. Only the member that it calls;
 * nothing in the app implements it yet.
 */
interface SyncTask {
    suspend fun execute()
}
