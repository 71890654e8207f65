/*
 * Navigation actions for the ride screen that update the RideViewModel and then move the
 * NavHostController, with kind choosing which action runs.
 */
package app.navigation2;

import app.map.LatLngPoint;
import app.ride6.FreeRideUiState;
import app.ride6.RideViewModel;

import androidx.navigation.NavHostController;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class RideActionTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final RideViewModel viewModel;
    public final NavHostController navigator;

    public RideActionTask(RideViewModel viewModel, NavHostController navigator, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.navigator = navigator;
    }

    /**
     * Kind 0 updates the state, then navigates to "free_ride". Kind 1 publishes a routes hash. Any
     * other kind resets and pops the back stack.
     */
    public Object invoke() {
        switch (this.kind) {
            default: {
                this.viewModel.resetIfReady();
                this.navigator.popBackStack();
                return kotlin.Unit.INSTANCE;
            }
            case 0: {
                // Each retry copies from the freshly read state, so changes made concurrently
                // between attempts survive. Navigation happens only after the swap succeeds.
                MutableStateFlow stateFlow = this.viewModel.getUiState();
                FreeRideUiState freeRideUiState;
                // Retry until the state update is applied atomically.
                while (!stateFlow.compareAndSet(freeRideUiState = (FreeRideUiState)stateFlow.getValue(), FreeRideUiState.copy(freeRideUiState, null, null, false, null, false, false, false, 0, 0, false, false, false, false, false, false, false, false, false, false, false, false, null, false, 7340031))) {
                }
                this.navigator.navigate("free_ride");
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                // The location is read once, so lat and lng come from the same point. With no
                // location, the query carries only from=ride.
                LatLngPoint latLngPoint = this.viewModel.currentLocation;
                // For example, a point at 31.2, 121.5 gives
                // /my-routes?from=ride&lat=31.2&lng=121.5, with the numbers in Java's string form.
                String string = latLngPoint != null ? "/my-routes?from=ride&lat=" + latLngPoint.latitude + "&lng=" + latLngPoint.longitude : "/my-routes?from=ride";
                // The route is published before navigator.popBackStack() runs.
                RouteHandler.hashRouteFlow.setValue(string);
                this.navigator.popBackStack();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
