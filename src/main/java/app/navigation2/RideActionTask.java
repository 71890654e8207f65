package app.navigation2;

import app.map.LatLngPoint;
import app.ride6.FreeRideUiState;
import app.ride6.RideViewModel;

import k2.A_2;

import t4.n0_2;

public final class RideActionTask implements f4.a_2 {
    public final int kind;
    public final RideViewModel viewModel;
    public final A_2 navigator;

    public RideActionTask(RideViewModel viewModel, A_2 navigator, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.navigator = navigator;
    }

    /**
     * Kind 0 updates the state, then navigates to "free_ride". Kind 1 publishes a routes hash. Any
     * other kind resets and calls l().
     */
    public Object invoke() {
        switch (this.kind) {
            default: {
                this.viewModel.resetIfReady();
                this.navigator.l();
                return R3.v_2.a;
            }
            case 0: {
                n0_2 stateFlow = this.viewModel.uiState;
                FreeRideUiState freeRideUiState;
                // Retry until the state update is applied atomically.
                while (!stateFlow.h(freeRideUiState = (FreeRideUiState)stateFlow.getValue(), FreeRideUiState.copy$default(freeRideUiState, null, null, false, null, false, false, false, 0, 0, false, false, false, false, false, false, false, false, false, false, false, false, null, false, 7340031))) {
                }
                // The state update is committed before the navigator is called.
                A_2.k(this.navigator, "free_ride", null, 6);
                return R3.v_2.a;
            }
            case 1: {
                LatLngPoint latLngPoint = this.viewModel.currentLocation;
                // Without a location the query has no coordinates. For example, lat 31.2 and lng
                // 121.5 give "/my-routes?from=ride&lat=31.2&lng=121.5".
                String string = latLngPoint != null ? "/my-routes?from=ride&lat=" + latLngPoint.latitude + "&lng=" + latLngPoint.longitude : "/my-routes?from=ride";
                // The route is published before navigator.l() runs.
                RouteHandler.hashRouteFlow.j(string);
                this.navigator.l();
                return R3.v_2.a;
            }
        }
    }
}
