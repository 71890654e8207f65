package app.webbridge;

import R3.Unit;
import V3.Continuation;
import W3.CoroutineSingletons;
import X3.SuspendLambda;

import com.valvivio.novuto.core.bridge.BridgeResult;
import com.valvivio.novuto.core.bridge.WebBridge;

import q4.CoroutineScope;

/**
 * Delivers a `BridgeResult` to the given callback through
 * `WebBridge.resolveCallback`.
 */
public final class SendResultContinuation extends SuspendLambda implements f4.e_2 {
    public final WebBridge bridge;
    public final String callbackId;
    public final BridgeResult result;

    public SendResultContinuation(WebBridge webBridge, String str, BridgeResult bridgeResult, Continuation continuation) {
        super(2, continuation);
        this.bridge = webBridge;
        this.callbackId = str;
        this.result = bridgeResult;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each run gets its own instance carrying the same callback id and result.
        String callbackId = this.callbackId;
        BridgeResult result = this.result;
        return new SendResultContinuation(this.bridge, callbackId, result, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The body never suspends, so invoke runs it inline and returns Unit without waiting.
        SendResultContinuation sendResultContinuationCreate = (SendResultContinuation) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        sendResultContinuationCreate.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        W4.l_2.I(obj);
        // The result is handed on unchanged, and the callback is resolved once per run.
        WebBridge.resolveCallback(this.bridge, this.callbackId, this.result);
        return Unit.INSTANCE;
    }
}
