/*
 * A three-argument suspend function that turns a Boolean and a Number into a kotlin Pair of the
 * boolean and its int value. invoke unboxes the first two arguments, builds a new supplier with
 * the same index, stores the values in its flag and count, and calls invokeSuspend on it directly.
 * The pair is returned at once and nothing suspends.
 */
package app.login;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;

/**
 * This class handles six indices with one shared body, and the index only picks which instance
 * invoke builds. The 3 passed by invoke equals the number of arguments invoke takes.
 */
public final class ToggleResultSupplier extends SuspendLambda implements Function3<Object, Object, Object, Object> {

    /**
     * Values 0 to 4 carry over unchanged into the supplier invoke builds; any other value, such as
     * -1 or 9, yields a supplier with index 5.
     */
    public final int index;
    /**
     * flag and count stay false and 0 on an instance that is only constructed, since nothing else
     * sets them.
     */
    public boolean flag;
    public int count;

    /**
     * The flag and count are not taken here. invoke assigns them after construction and before
     * invokeSuspend reads them.
     */
    public ToggleResultSupplier(int arity, Continuation continuation, int index) {
        super(arity, continuation);
        this.index = index;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third) {
        // This instance's flag and count are never read. invoke works only on the new supplier it
        // builds.
        int index = this.index;
        // A null first argument throws NullPointerException and a non-Boolean one
        // ClassCastException. The second may be any Number and is narrowed by intValue, so 2.9
        // becomes 2.
        boolean flagValue = ((Boolean) first).booleanValue();
        int countValue = ((Number) second).intValue();
        Continuation continuation = (Continuation) third;
        switch (index) {
            case 0: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 0);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(Unit.INSTANCE);
            }
            case 1: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 1);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(Unit.INSTANCE);
            }
            case 2: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 2);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(Unit.INSTANCE);
            }
            case 3: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 3);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(Unit.INSTANCE);
            }
            case 4: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 4);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(Unit.INSTANCE);
            }
            // An index outside 0 to 4 arrives here and the new supplier gets index 5.
            default: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 5);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int index = this.index;
        boolean flag = this.flag;
        int count = this.count;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // invoke passes Unit, which is not a failure, so this does not throw on that path.
        ResultKt.throwOnFailure(obj);
        // Pairs the flag with the count.
        switch (index) {
            case 0:
                // Example: flag true and count 3 give Pair(true, 3) for any index. new Integer
                // allocates a fresh box each time, so such pairs are equal by value but not
                // identical.
                return new Pair(Boolean.valueOf(flag), new Integer(count));
            case 1:
                return new Pair(Boolean.valueOf(flag), new Integer(count));
            case 2:
                return new Pair(Boolean.valueOf(flag), new Integer(count));
            case 3:
                return new Pair(Boolean.valueOf(flag), new Integer(count));
            case 4:
                return new Pair(Boolean.valueOf(flag), new Integer(count));
            default:
                return new Pair(Boolean.valueOf(flag), new Integer(count));
        }
    }
}
