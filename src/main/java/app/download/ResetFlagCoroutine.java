/*
 * One-shot coroutine body that sets a Boolean state to false, with no condition. invoke builds a
 * fresh instance through create and runs invokeSuspend once with Unit; the body never suspends and
 * returns Unit.
 */
package app.download;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import androidx.compose.runtime.MutableState;

public final class ResetFlagCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MutableState state;

    public ResetFlagCoroutine(MutableState state, Continuation completion) {
        super(2, completion);
        this.state = state;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The new instance shares the same state reference, so the write reaches the caller's
        // state.
        return new ResetFlagCoroutine(this.state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        ResetFlagCoroutine coroutine =
                (ResetFlagCoroutine)this.create(((CoroutineScope)obj), ((Continuation)obj1));
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object coroutineSingletons = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        // Writes false on every run, even when the state already holds false. A failed result
        // rethrown above stops it before this line.
        this.state.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }
}
