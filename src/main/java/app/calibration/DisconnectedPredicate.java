package app.calibration;

import app.ride3.ConnectionState;
import continuations.ContinuationRef;
import core.UnitValue;
import functional.SuspendFunction2;
import runtime.ResultSupport;
import suspending.SuspendBlock;

public final class DisconnectedPredicate extends SuspendBlock implements SuspendFunction2 {
    public Object state;

    @Override
    public final ContinuationRef create(Object state, ContinuationRef completion) {
        DisconnectedPredicate predicate = new DisconnectedPredicate(2, completion);
        predicate.state = state;
        return predicate;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Each call builds a fresh instance, so concurrent calls never share the state field.
        return ((DisconnectedPredicate) this.create((ConnectionState) p1, (ContinuationRef) p2))
                .invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ConnectionState state = (ConnectionState) this.state;
        // A failed result is rethrown before the state is read.
        ResultSupport.throwOnFailure(result);
        // Only DISCONNECTED gives true. The check completes without suspending.
        return state == ConnectionState.DISCONNECTED;
    }

    public DisconnectedPredicate(int arity, ContinuationRef completion) {
        super(arity, completion);
    }
}
