package app.ota;

import app.ride3.ConnectionState;

// True while the connection state is anything but CONNECTED.
public final class NotConnectedPredicate extends X3.i implements f4.e_2 {
    public Object connectionState;

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        NotConnectedPredicate instance = new NotConnectedPredicate(2, completion);
        instance.connectionState = value;
        return instance;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        // Unlike ReplyLambda, this hands the Boolean from invokeSuspend back to the caller.
        return ((NotConnectedPredicate) create(value, (V3.c_2) completion)).invokeSuspend(R3.v_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ConnectionState state = (ConnectionState) this.connectionState;
        W4.l_2.I(result);
        // A null state also yields true, since only CONNECTED gives false.
        return state != ConnectionState.CONNECTED;
    }

    /**
     * The arity is passed through here, but create always uses 2.
     */
    public NotConnectedPredicate(int arity, V3.c_2 completion) {
        super(arity, completion);
    }
}
