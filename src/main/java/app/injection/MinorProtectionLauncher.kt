/*
 * Collects the profile view model's uiState into a StateCollector that holds the given views.
 * whenStarted runs this only while the activity is at least started, and the call suspends until
 * the block ends.
 */
package app.injection

import android.widget.Button
import android.widget.CheckBox
import androidx.lifecycle.whenStarted
import com.valvivio.novuto.guide.MinorProtectionActivity

internal suspend fun minorProtectionLauncher(
    activity: MinorProtectionActivity,
    binding: Button,
    minorProtectionTitle: Button,
    state: CheckBox
) {
    activity.whenStarted {
        val vm: ProfileViewModel = activity.viewModel
        vm.uiState.collect(StateCollector(binding, activity, minorProtectionTitle, state))
    }
}
