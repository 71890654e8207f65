package app.ble

/**
 * A device link whose work runs one caller at a time; ReceiverRouter case 6 refreshes it under
 * [runExclusive]. Only the members that it calls; nothing in the app implements it yet.
 */
interface BleConnection {
    suspend fun <T> runExclusive(owner: Any?, action: suspend () -> T): T

    suspend fun refresh()
}
