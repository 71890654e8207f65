package app.injection

import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import com.valvivio.novuto.guide.MinorProtectionActivity
import kotlinx.coroutines.flow.FlowCollector

/**
 * The mode picks the behaviour and how the four untyped fields are cast. A mismatch fails with
 * ClassCastException on the first emit.
 *
 * Mode 0, the minor-protection screen's submit state, is the only one the app builds. R8 had
 * merged a Compose text-field focus collector and transformLatest's collector in as modes 1 and
 * 2; the libraries keep their own (set aside in StateCollectorLibraryParts.kt).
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
                // Emitted values must be UiState instances.
                when (value as UiState) {
                    is LoadingState -> {
                        val instance = first as Button
                        val host = third as MinorProtectionActivity
                        val otherButton = second as Button
                        instance.isEnabled = false
                        instance.text = host.getString(com.valvivio.novuto.R.string.minor_protection_choice_wait)
                        otherButton.isEnabled = false
                    }
                    is ErrorState -> {
                        val instance = first as Button
                        val host = third as MinorProtectionActivity
                        val otherButton = second as Button
                        val error = value as ErrorState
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
                    is NotificationGuard -> {
                    }
                    is ConsentGuard -> {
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
        }
    }
}
