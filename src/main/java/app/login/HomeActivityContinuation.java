/*
 * Suspend state for HomeActivity.routeFromSession that carries the session, the latest result and
 * the step label between suspensions; on resumption it stores the result, flags the label and
 * calls routeFromSession again with itself.
 */
package app.login;

import com.valvivio.novuto.HomeActivity;
import com.valvivio.novuto.core.data.auth.AuthSession;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HomeActivityContinuation extends ContinuationImpl {
    public AuthSession session;
    public Object result;
    public int label;
    public final HomeActivity activity;

    public HomeActivityContinuation(HomeActivity activity, Continuation continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR with Integer.MIN_VALUE sets only the sign bit, so the low 31 bits keep the step:
        // label 1 becomes 0x80000001.
        this.label |= Integer.MIN_VALUE;
        return this.activity.routeFromSession(this);
    }
}
