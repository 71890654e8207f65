package app.bridge3;

import app.ride6.SwipeAxis;

public final class RouteCallbackFactory implements f4.a_2 {
    public final int routeIndex;
    public final f4.c_2 callback;

    public RouteCallbackFactory(
            int routeIndex,
            f4.c_2 callback) {
        this.routeIndex = routeIndex;
        this.callback = callback;
    }

    /**
     * Indexes 0 to 3 pass the AppTab values HOME, ROUTE, DATA and PROFILE. Index 4 passes
     * SwipeAxis.RIDE, and any other value, including a negative one, passes SwipeAxis.DATA. The
     * callback must therefore accept both types.
     */
    @Override
    public final Object invoke() {
        switch (this.routeIndex) {
            case 0: {
                AppTab tab = AppTab.HOME;
                this.callback.invoke(tab);
                return R3.v_2.a;
            }
            case 1: {
                AppTab tab = AppTab.ROUTE;
                this.callback.invoke(tab);
                return R3.v_2.a;
            }
            case 2: {
                AppTab tab = AppTab.DATA;
                this.callback.invoke(tab);
                return R3.v_2.a;
            }
            case 3: {
                AppTab tab = AppTab.PROFILE;
                this.callback.invoke(tab);
                return R3.v_2.a;
            }
            case 4: {
                SwipeAxis axis = SwipeAxis.RIDE;
                this.callback.invoke(axis);
                return R3.v_2.a;
            }
            default: {
                SwipeAxis axis = SwipeAxis.DATA;
                this.callback.invoke(axis);
                return R3.v_2.a;
            }
        }
    }
}
