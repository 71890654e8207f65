/*
 * Keeps the profile screens' UI state in a public MutableStateFlow that outside code such as
 * SaveRiderProfile writes directly. It exposes a read-only view and an isSubmitting flag derived
 * from it. clearError sends error and consent states back to Idle.
 */
package app.injection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.valvivio.novuto.core.data.auth.ProfileRepository
import com.valvivio.novuto.core.data.profile.RiderProfileRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    val profileRepository: ProfileRepository,
    val riderProfileRepository: RiderProfileRepository,
) : ViewModel() {

    val uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiStateFlow: StateFlow<UiState> = uiState.asStateFlow()

    /** True while a submission runs; the minor-protection screen locks its buttons meanwhile. */
    val isSubmitting: StateFlow<Boolean> =
        uiState.map { it is LoadingState }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    fun clearError() {
        // Loading and Success are left alone, so clearing an error during a submission keeps the
        // buttons locked.
        if (uiState.value is ErrorState || uiState.value is ConsentGuard) {
            uiState.value = UiState.Idle
        }
    }
}
