/*
 * One-shot coroutine body that sets a Boolean state to true when it was given a non-null File.
 * invoke builds a fresh instance through create and runs invokeSuspend once with Unit; nothing
 * suspends.
 */
package app.download;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import java.io.File;

import androidx.compose.runtime.MutableState;

public final class FileCheckCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final File file;
    public final MutableState state;

    public FileCheckCoroutine(File file, MutableState state, Continuation completion) {
        super(2, completion);
        this.file = file;
        this.state = state;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The new instance shares the same File and state references.
        return new FileCheckCoroutine(this.file, this.state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        FileCheckCoroutine coroutine =
                (FileCheckCoroutine)this.create(((CoroutineScope)obj), ((Continuation)obj1));
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object coroutineSingletons = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failed result first.
        ResultKt.throwOnFailure(result);
        // Only null-ness is tested: the file is not opened or checked on disk. A null file leaves
        // the state as it was instead of setting it false.
        if (this.file != null) {
            this.state.setValue(Boolean.TRUE);
        }
        return Unit.INSTANCE;
    }
}
