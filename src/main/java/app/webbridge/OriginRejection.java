/*
 * Answers one bridge call with a fixed refusal. When run, it builds a BridgeResult with status
 * 403, a null second argument and the message "origin not allowed", then passes it to
 * WebBridge.resolveCallback under the stored callback id. Nothing in the body suspends, so one run
 * always finishes the call.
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
 * Sends a 403 result for a disallowed origin.
 */
public final class OriginRejection extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WebBridge bridge;
    public final String callbackId;

    public OriginRejection(WebBridge webBridge, String str, Continuation continuation) {
        super(2, continuation);
        this.bridge = webBridge;
        this.callbackId = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new OriginRejection(this.bridge, this.callbackId, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A fresh instance bound to the caller's continuation is built and run at once; the first
        // argument must be a CoroutineScope or the cast throws.
        OriginRejection originRejectionCreate = (OriginRejection) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        originRejectionCreate.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If resumed with a failure, the failure is rethrown here and no result reaches the page.
        kotlin.ResultKt.throwOnFailure(obj);
        BridgeResult bridgeResult = new BridgeResult(403, null, "origin not allowed");
        this.bridge.resolveCallback(this.callbackId, bridgeResult);
        return Unit.INSTANCE;
    }
}
