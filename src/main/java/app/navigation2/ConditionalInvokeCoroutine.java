package app.navigation2;

import app.ride6.FreeRideUiState;

import q4.x_2;

public final class ConditionalInvokeCoroutine
extends X3.i
implements f4.e_2 {
    public final f4.a_2 onComplete;
    public final FreeRideUiState state;

    public ConditionalInvokeCoroutine(FreeRideUiState freeRideUiState, f4.a_2 onComplete, V3.c_2 continuation) {
        super(2, continuation);
        this.state = freeRideUiState;
        this.onComplete = onComplete;
    }

    public final V3.c_2 create(Object value, V3.c_2 continuation) {
        // Each restart reuses the same state object, so every run checks the flag captured at
        // construction.
        return new ConditionalInvokeCoroutine(this.state, this.onComplete, continuation);
    }

    public final Object invoke(Object scope, Object continuation) {
        return ((ConditionalInvokeCoroutine)this.create((x_2)scope, (V3.c_2)continuation)).invokeSuspend(R3.v_2.a);
    }

    public final Object invokeSuspend(Object result) {
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);
        // The flag is read from the captured state, not a live value. When it is false, nothing
        // runs and unit is returned.
        if (this.state.openRecoveredRideScreen) {
            this.onComplete.invoke();
        }
        return R3.v_2.a;
    }
}
