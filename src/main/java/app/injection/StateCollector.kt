package app.injection

import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import com.valvivio.novuto.guide.MinorProtectionActivity
import e0.T_2
import e0.w0_2
import app.state.K_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/**
 * The mode picks the behaviour and how the four untyped fields are cast. A mismatch fails with
 * ClassCastException on the first emit.
 */
class StateCollector(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val mode: Int
) : FlowCollector<Any?> {

    /**
     * This constructor stores the other button second and the host third, which differs from its
     * parameter order.
     */
    constructor(
        confirmButton: Button,
        host: MinorProtectionActivity,
        otherButton: Button,
        checkBox: CheckBox
    ) : this(
        first = confirmButton,
        second = otherButton,
        third = host,
        fourth = checkBox,
        mode = 0
    )

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                // Emitted values must be GuideState instances.
                when (value as GuideState) {
                    is GuideState.SubmittingState -> {
                        val instance = first as Button
                        val host = third as MinorProtectionActivity
                        val otherButton = second as Button
                        instance.isEnabled = false
                        instance.text = host.getString(com.valvivio.novuto.R.string.minor_protection_choice_wait)
                        otherButton.isEnabled = false
                    }
                    is GuideState.ErrorState -> {
                        val instance = first as Button
                        val host = third as MinorProtectionActivity
                        val otherButton = second as Button
                        val error = value
                        val errorMessage = error.message
                        // A blank error message falls back to the generic tip string.
                        val displayMessage = if (errorMessage.isBlank()) host.getString(com.valvivio.novuto.R.string.minor_protection_tip) else errorMessage
                        Toast.makeText(host, displayMessage, Toast.LENGTH_SHORT).show()
                        host.viewModel.clearError()
                        val isChecked = (fourth as CheckBox).isChecked
                        // Re-enabling follows the checkbox, and the alpha dims the button while it
                        // stays disabled.
                        instance.isEnabled = isChecked
                        instance.text = "确认"
                        instance.alpha = if (isChecked) 1.0f else 0.5f
                        otherButton.isEnabled = true
                    }
                    is GuideState.NotificationGuard -> {
                    }
                    is GuideState.ConsentGuard -> {
                        val host = third as MinorProtectionActivity
                        host.viewModel.clearError()
                        // If the extra is missing, 1 is used as the destination.
                        val intExtra = host.intent.getIntExtra(
                            "novuto.guide.completion_destination",
                            1
                        )
                        GuideRouter.navigate(host, intExtra)
                        // The guide finishes after navigating, so it does not stay in the back
                        // stack.
                        host.finish()
                    }
                }
            }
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
