/*
 * Coroutine that does no work. Its body only rethrows a failed resume result and then finishes
 * with Unit, so running it just completes at once.
 */
package app.ride4;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

public final class InitialStateJob extends SuspendLambda implements Function1<Object, Object>
{
    public InitialStateJob(int arity, Continuation p2)
    {
        super(arity, p2);

    }

    @Override
    public final Continuation create(Continuation completion)
    {
        // Always builds the copy with arity 1 and ignores the arity this instance was built with.
        return new InitialStateJob(1, completion);
    }

    @Override
    public final Object invoke(Object p1)
    {
        // Each call builds a fresh job and runs it on the spot. Because the body never suspends,
        // Unit is the real result.
        InitialStateJob job = (InitialStateJob) create((Continuation) p1);

        Unit unit = Unit.INSTANCE;

        job.invokeSuspend(unit);

        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj)
    {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;

        kotlin.ResultKt.throwOnFailure(obj);

        return Unit.INSTANCE;
    }
}
