package app.injection

import androidx.lifecycle.ViewModel

import com.valvivio.novuto.core.data.auth.ProfileRepository
import com.valvivio.novuto.core.data.profile.RiderProfileRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class ProfileViewModel @Inject constructor(
    val profileRepository: ProfileRepository,
    val riderProfileRepository: RiderProfileRepository,
) : ViewModel() {

    val uiState = MutableStateFlow<UiState>(UiState.Idle)
    /**
     * Read-only view of uiState for observers.
     */
    val uiStateFlow: StateFlow<UiState> = uiState.asStateFlow()

    fun clearError() {
        // Only Error and Success reset to Idle; any other state is left unchanged.
        if (uiState.value is ErrorState || uiState.value is UiState.Success) {
            uiState.value = UiState.Idle
        }
    }
}
