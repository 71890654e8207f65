package app.bridge3;

/**
 * Captures the arguments for one RideComposables.RideAction call, so that call can be replayed
 * with the composer passed to invoke.
 */
public final class RideActionCallback implements f4.e_2 {
    public final boolean isEnabled;
    public final String routeName;
    public final H0.b_2 onSuccess;
    public final H0.b_2 onFailure;
    public final String tabName;
    public final f4.a_2 callback;
    public final int requestCode;

    public RideActionCallback(boolean isEnabled, String routeName, H0.b_2 onSuccess, H0.b_2 onFailure, String tabName,
            f4.a_2 callback, int requestCode) {
        this.isEnabled = isEnabled;
        this.routeName = routeName;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.tabName = tabName;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        m0.p_2 currentComposer = (m0.p_2) composer;
        RideComposables.RideAction(this.isEnabled,
                this.routeName,
                this.onSuccess,
                this.onFailure,
                this.tabName,
                this.callback,
                currentComposer,
                m0.q_2.V(this.requestCode | 1));
        return R3.v_2.a;
    }
}
