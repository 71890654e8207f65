package app.ride

import androidx.lifecycle.ViewModel
import com.valvivio.novuto.core.data.RideEntity as Ride
import com.valvivio.novuto.core.data.RideRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class RideViewModel @Inject constructor(
    private val repository: RideRepository
) : ViewModel() {

    internal val _selectedRide = MutableStateFlow<Ride?>(null)
    val selectedRideFlow: StateFlow<Ride?> = _selectedRide.asStateFlow()

    // The load error's text, shown by RideHistoryScreen (the catch below is RideFlowLambda kind 0)
    // and cleared by its retry (DispatchLambda kind 0).
    internal val _errorState = MutableStateFlow<String?>(null)
    val errorState: StateFlow<String?> = _errorState.asStateFlow()

    /**
     * A restart needs a new value; StateFlow drops values equal to the current one.
     */
    internal val _retryCount = MutableStateFlow(0)

    // Restarts the event stream whenever the retry counter changes.
    val rideEvents = _retryCount.flatMapLatest {
        // Each new counter value cancels the previous subscription.
        repository.observeAllRides().catch { error ->
            // The error text is stored before the empty list is emitted, so observers get
            // the error state together with the emptied list; the stream stays open for a retry.
            _errorState.value = error.message ?: "加载骑行记录失败"
            emit(emptyList())
        }
    }
}
