/*
 * Combines four inputs into one MetricsUiInput. d makes a fresh instance with arity 5, stores the
 * four cast inputs on it and runs its invokeSuspend. That method builds the result from those
 * fields without suspending.
 */
package app.ride5;

import app.ride2.DeviceState;

import app.ride3.ConnectionState;

import app.ride6.FreeRideSnapshot;

public final class ResumeCoroutine extends X3.i
        implements f4.h_2 {
    public FlashStore metrics;
    public ConnectionState postureInput;
    public DeviceState status;
    public FreeRideSnapshot device;

    @Override
    public final Object d(Object metrics, Object postureInput, Object status,
                          Object device, Object completion) {
        ResumeCoroutine continuation = new ResumeCoroutine(5,

                (V3.c_2) completion);

        // The fields must be set before invokeSuspend runs, since it reads them. A value of the
        // wrong type throws ClassCastException here.
        continuation.metrics = (FlashStore) metrics;
        continuation.postureInput = (ConnectionState) postureInput;
        continuation.status = (DeviceState) status;
        continuation.device = (FreeRideSnapshot) device;
        return continuation.invokeSuspend(R3.v_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        FlashStore metrics = this.metrics;
        ConnectionState postureInput = this.postureInput;
        DeviceState status = this.status;
        FreeRideSnapshot device = this.device;
        W3.a_2 coroutine = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(obj);
        // Arguments go to MetricsUiInput in field order, nulls included.
        return new MetricsUiInput(metrics, postureInput, status, device);
    }

    public ResumeCoroutine(int arity, V3.c_2 completion) {
        super(arity, completion);
    }
}
