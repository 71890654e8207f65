/*
 * Coroutine body that goes through a set of records held in a state holder and hands each unneeded
 * one to the host's b() object. A record counts as unneeded when it is neither on the host's
 * current stack nor in keepItems. The run never suspends and returns Unit.
 */
package app.nav;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.ui.util.ComposeViewUtils;
import k2.N_2;
import k2.k_2;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import m0.M0_2;
import m0.T_2;
import app.cache.q_2;

public final class RemoveStaleItemsJob extends SuspendLambda implements Function2
{
    public final M0_2 staleItemsFlow;
    public final ViewModelOwner sessionHost;
    public final q_2 keepItems;

    /**
     * The host is stored as a ViewModelOwner and is used as an N_2 later, so ViewModelOwner must
     * be an N_2. The flow is stored under its M0_2 supertype and is cast back to T_2 when copied.
     */
    public RemoveStaleItemsJob(T_2 flow, ViewModelOwner host, q_2 keepItems, Continuation $completion)
    {
        super(2, $completion);

        this.staleItemsFlow = flow;
        this.sessionHost = host;
        this.keepItems = keepItems;
    }

    @Override
    public final Continuation create(Object value, Continuation $completion)
    {
        // Each launch gets a fresh copy with the same three inputs, so no run state leaks between
        // launches.
        return new RemoveStaleItemsJob((T_2) staleItemsFlow, sessionHost, keepItems, $completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2)
    {
        RemoveStaleItemsJob job = (RemoveStaleItemsJob) create((CoroutineScope) p1, (Continuation) p2);

        Unit unit = Unit.INSTANCE;

        // The body runs straight away on the calling thread. Because it never suspends, the Unit
        // returned here is the job's real result.
        job.invokeSuspend(unit);

        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj)
    {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;

        ComposeViewUtils.throwOnFailure(obj);

        // The set is read once, when the loop starts. Records added to the flow after this point
        // are not seen until the next run.
        Iterator iterator = ((Set) staleItemsFlow.getValue()).iterator();

        while(iterator.hasNext())
        {
            k_2 record = (k_2) iterator.next();

            N_2 navigator = sessionHost;

            // The stack is read again for every record, so changes that b() makes to it during the
            // loop affect later checks.
            List stack = (List) navigator.b().e.a.getValue();

            // Both conditions must hold. A record that is still on the stack, or that is listed in
            // keepItems, is left alone.
            if(!stack.contains(record) && !keepItems.contains(record))
            {
                navigator.b().b(record);
            }
        }

        return Unit.INSTANCE;
    }
}
