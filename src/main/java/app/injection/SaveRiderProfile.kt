/*
 * Runs as a suspend function object. It turns the form values into a completion request and sends
 * it through the view model's profile repository. On success it saves a RiderProfile to the local
 * repository. The outcome is reported by writing Success or ErrorState into the view model's
 * uiState.
 */
package app.injection

import com.valvivio.novuto.core.data.profile.RiderProfile
import com.valvivio.novuto.core.network.dto.ProfileCompleteRequest

import result.AppResultFailure
import result.AppResultSuccess

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

// Sends the completed profile to the server, then stores the rider profile locally.
class SaveRiderProfile(
    private val age: Int,
    private val gender: String?,
    private val nickname: String?,
    private val heightCm: Int,
    private val weightKg: Int,
    private val viewModel: ProfileViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The birth date is approximated from age: age 30 gives the date 30 years before today, in
        // LocalDate's ISO year-month-day text.
        val birthDate = LocalDate.now().minusYears(age.toLong()).toString()
        // Any other value, null included, maps to 0.
        val genderCode = when (gender) {
            "male" -> 1
            "female" -> 2
            else -> 0
        }
        // A blank nickname and a height or weight of 0 or less are sent as null. For example,
        // heightCm 175 is sent as 175.0 and 0 is sent as null.
        val request = ProfileCompleteRequest(
            if (nickname != null && !nickname.isBlank()) nickname else null,
            genderCode,
            birthDate,
            if (heightCm > 0) heightCm.toDouble() else null,
            if (weightKg > 0) weightKg.toDouble() else null,
        )
        when (val result = viewModel.profileRepository.completeProfile(request)) {
            is AppResultSuccess -> {
                try {
                    // For the local copy, null nickname and gender become empty strings, and
                    // height and weight are stored unchanged, even when zero.
                    val profile = RiderProfile(nickname ?: "", gender ?: "", weightKg, heightCm, age)
                    viewModel.riderProfileRepository.save(profile)
                    viewModel.uiState.value = UiState.Success
                } catch (e: Exception) {
                    // Cancellation is rethrown so it reaches the coroutine instead of appearing as
                    // a save error.
                    if (e is CancellationException) throw e
                    viewModel.uiState.value = ErrorState(e.message ?: "Failed to save rider profile")
                }
            }
            is AppResultFailure -> viewModel.uiState.value = ErrorState(result.error.message)
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
