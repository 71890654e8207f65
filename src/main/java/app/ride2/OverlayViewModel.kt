package app.ride2

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * Holds no state of its own and exposes the injected overlay state directly.
 */
@HiltViewModel
class OverlayViewModel @javax.inject.Inject constructor(
    public val overlay: BleReconnectController
) : ViewModel() {
    /** The overlay under the name the dashboard's device-page handler (ReceiverRouter case 9) uses. */
    val repository: BleReconnectController get() = overlay
}
