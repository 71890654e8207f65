package app.ride2

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel

/** Hands the round's completion value (false from a stop request) to the round's channel. */
class CompletionRelay(
    private val completion: CompletableDeferred<Boolean>,
    private val emitChannel: SendChannel<Boolean>,
) {
    suspend fun run() {
        emitChannel.send(completion.await())
    }
}
