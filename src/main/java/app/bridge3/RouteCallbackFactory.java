/*
 * Zero-argument action that turns a fixed index into a target and hands it to the callback.
 * Indexes 0 to 3 pick the home, route, data and profile tabs, 4 picks the ride swipe axis, and any
 * other value falls to the data swipe axis.
 */
package app.bridge3;

import app.ride6.SwipeAxis;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RouteCallbackFactory implements Function0 {
    public final int routeIndex;
    /**
     * A raw Function1, because it is given an AppTab for indexes 0 to 3 and a SwipeAxis otherwise,
     * so it must accept both.
     */
    public final Function1 callback;

    public RouteCallbackFactory(
            int routeIndex,
            Function1 callback) {
        this.routeIndex = routeIndex;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.routeIndex) {
            case 0: {
                AppTab tab = AppTab.HOME;
                this.callback.invoke(tab);
                return Unit.INSTANCE;
            }
            case 1: {
                AppTab tab = AppTab.ROUTE;
                this.callback.invoke(tab);
                return Unit.INSTANCE;
            }
            case 2: {
                AppTab tab = AppTab.DATA;
                this.callback.invoke(tab);
                return Unit.INSTANCE;
            }
            case 3: {
                AppTab tab = AppTab.PROFILE;
                this.callback.invoke(tab);
                return Unit.INSTANCE;
            }
            case 4: {
                SwipeAxis axis = SwipeAxis.RIDE;
                this.callback.invoke(axis);
                return Unit.INSTANCE;
            }
            // Negative indexes and anything from 5 up land here; for example, routeIndex 9 sends
            // SwipeAxis.DATA.
            default: {
                SwipeAxis axis = SwipeAxis.DATA;
                this.callback.invoke(axis);
                return Unit.INSTANCE;
            }
        }
    }
}
