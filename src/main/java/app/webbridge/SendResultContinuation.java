/*
 * Coroutine body that passes a ready BridgeResult to WebBridge.resolveCallback for the stored
 * callback id. Each launch goes through create, which gives it its own instance carrying the same
 * bridge, id and result. The body never suspends, so one run delivers the result exactly once and
 * returns Unit.
 */
package app.webbridge;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.valvivio.novuto.core.bridge.BridgeResult;
import com.valvivio.novuto.core.bridge.WebBridge;

import kotlinx.coroutines.CoroutineScope;

/**
 * Delivers a `BridgeResult` to the given callback through
 * `WebBridge.resolveCallback`.
 */
public final class SendResultContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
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
        // Only references are carried over, so every instance made from this one delivers the same
        // BridgeResult object.
        String callbackId = this.callbackId;
        BridgeResult result = this.result;
        return new SendResultContinuation(this.bridge, callbackId, result, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SendResultContinuation sendResultContinuationCreate = (SendResultContinuation) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        sendResultContinuationCreate.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure passed in on resume is rethrown here, before anything is sent.
        kotlin.ResultKt.throwOnFailure(obj);
        // The callback gets exactly one result per run; no retry or error handling happens here.
        this.bridge.resolveCallback(this.callbackId, this.result);
        return Unit.INSTANCE;
    }
}
