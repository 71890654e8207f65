// The two other collectors R8 had merged into app.injection.StateCollector: mode 1 is Compose
// BasicTextField's focus/input-session collector (start a text input session while focused and
// editable, else end it), mode 2 is the collector of kotlinx.coroutines' transformLatest (cancel and
// join the previous child, then start one for the new value). The app builds StateCollector only
// in mode 0 and the libraries keep their own, so this file stays out of the build (held-out.txt).
package app.injection

import e0.T_2
import e0.w0_2
import app.state.K_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

class StateCollectorLibraryParts(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val mode: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            1 -> {
                val booleanValue = value as Boolean
                val inputState = first as w0_2
                // Both the emitted flag and inputState.b() must be true. Otherwise T_2.h runs
                // instead.
                if (booleanValue && inputState.b()) {
                    val owner = third as K_2
                    val currentValue = owner.k()
                    val mapping = owner.b
                    T_2.k(second as h1.t_2, inputState, currentValue, fourth as h1.n_2, mapping)
                } else {
                    T_2.h(inputState)
                }
            }
            else -> {
                // cancel the previous child collection before starting one for the new value
                val job = (first as Ref.ObjectRef<Job?>).element
                // join waits until the old child has fully cancelled, so two child collections
                // never overlap.
                if (job != null) {
                    job.cancel(u4.p_2("Child of the scoped flow was cancelled"))
                    job.join()
                }
                (first as Ref.ObjectRef<Job?>).element =
                    (second as CoroutineScope).launch(
                        start = CoroutineStart.UNDISPATCHED,
                        block = u4.k_2(third as u4.n_2, fourth as FlowCollector<Any?>, value, null)
                    )
            }
        }
    }
}
