package app.login;

/**
 * This class handles six indices with one shared body, and the index only picks which instance c
 * builds. The 3 passed by c equals the number of arguments c takes.
 */
public final class ToggleResultSupplier extends X3.i implements f4.f_2 {

    public final int index;
    public boolean flag;
    public int count;

    /**
     * The flag and count are not taken here. c assigns them after construction and before
     * invokeSuspend reads them.
     */
    public ToggleResultSupplier(int arity, V3.c_2 continuation, int index) {
        super(arity, continuation);
        this.index = index;
    }

    @Override
    public final Object c(Object first, Object second, Object third) {
        // This instance's flag and count are never read. c works only on the new supplier it
        // builds.
        int index = this.index;
        // The first argument must be a Boolean and the second a Number, or the cast throws
        // ClassCastException.
        boolean flagValue = ((Boolean) first).booleanValue();
        // intValue truncates and wraps. For example, 2.9 becomes 2, and the Long 4294967297
        // becomes 1.
        int countValue = ((Number) second).intValue();
        V3.c_2 continuation = (V3.c_2) third;
        switch (index) {
            case 0: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 0);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(R3.v_2.a);
            }
            case 1: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 1);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(R3.v_2.a);
            }
            case 2: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 2);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(R3.v_2.a);
            }
            case 3: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 3);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(R3.v_2.a);
            }
            case 4: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 4);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(R3.v_2.a);
            }
            // Any index outside 0 to 4 becomes 5. invokeSuspend's default case then returns the
            // same flag-and-count result as every other case.
            default: {
                ToggleResultSupplier supplier = new ToggleResultSupplier(3, continuation, 5);
                supplier.flag = flagValue;
                supplier.count = countValue;
                return supplier.invokeSuspend(R3.v_2.a);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int index = this.index;
        boolean flag = this.flag;
        int count = this.count;
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(obj);
        // Pairs the flag with the count.
        switch (index) {
            case 0:
                return new R3.g_2(Boolean.valueOf(flag), new Integer(count));
            case 1:
                return new R3.g_2(Boolean.valueOf(flag), new Integer(count));
            case 2:
                return new R3.g_2(Boolean.valueOf(flag), new Integer(count));
            case 3:
                return new R3.g_2(Boolean.valueOf(flag), new Integer(count));
            case 4:
                return new R3.g_2(Boolean.valueOf(flag), new Integer(count));
            default:
                return new R3.g_2(Boolean.valueOf(flag), new Integer(count));
        }
    }
}
