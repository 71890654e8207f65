package location;

import app.login.PermissionHost;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LocationCheckContinuation extends ContinuationImpl {
    public boolean locationEnabled;
    public boolean permissionGranted;
    public final PermissionHost source;
    public int label;
    public Object result;

    public LocationCheckContinuation(PermissionHost locationSource, Continuation continuation) {
        super(continuation);
        this.source = locationSource;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label tells applyToggles that it is resuming with this
        // frame rather than starting a new call.
        this.label |= Integer.MIN_VALUE;
        return source.applyToggles(false, false, this);
    }
}
