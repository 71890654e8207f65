/*
 * Brings three Compose states to the target values, always writing all three together. Nothing
 * happens when they already match. A first non-null state or any visibility or volume difference
 * is written at once; a change of state alone waits 280 ms.
 */
package app.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState

class VideoSyncTask(
    private val visible: Boolean,
    private val state: Int?,
    private val volume: Boolean,
    private val visibleState: MutableState<Boolean>,
    private val stateState: MutableState<Int?>,
    private val volumeState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (stateState.value == state && visibleState.value == visible && volumeState.value == volume) {
            return
        }
        // A first state, or a visibility or volume change, is applied at once; other changes are delayed
        if (stateState.value == null && state != null ||
            visible != visibleState.value || volume != volumeState.value) {
            stateState.value = state
            visibleState.value = visible
            volumeState.value = volume
            return
        }
        // For example, current 3 and target 5 with unchanged flags waits here, and if the
        // coroutine is cancelled during the delay nothing is written.
        delay(280)
        stateState.value = state
        visibleState.value = visible
        volumeState.value = volume
    }

}
