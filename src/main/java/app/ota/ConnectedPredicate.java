package app.ota;

import app.ride3.ConnectionState;

// True once the connection state is CONNECTED.
public final class ConnectedPredicate extends X3.i implements f4.e_2 {
    public Object connectionState;

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        ConnectedPredicate instance = new ConnectedPredicate(2, completion);
        instance.connectionState = value;
        return instance;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        // Returns the Boolean from invokeSuspend, so the caller sees the test result.
        return ((ConnectedPredicate) create(value, (V3.c_2) completion)).invokeSuspend(R3.v_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ConnectionState state = (ConnectionState) this.connectionState;
        W4.l_2.I(result);
        // A null state, or any state other than CONNECTED, yields false.
        return state == ConnectionState.CONNECTED;
    }

    /**
     * create always passes arity 2.
     */
    public ConnectedPredicate(int arity, V3.c_2 completion) {
        super(arity, completion);
    }
}
