/*
 * Final two-receiver property reference: constructor arguments go to s_2, and computeReflected
 * returns the instance. b calls b on the getReflected object, which must be an r_2 or the cast
 * fails.
 */
package kotlin.jvm.internal;

import reflection.Callable;
import reflection.TwoReceiverPropertyAccess;

public final class r_2 extends s_2 implements TwoReceiverPropertyAccess {

    public r_2(Object obj, Class owner, String name, String signature, int flags) {
        super(obj, owner, name, signature, flags);
    }

    @Override
    public final Callable computeReflected() {
        y_2.a.getClass();
        return this;
    }

    public final void b() {
        ((r_2) (TwoReceiverPropertyAccess) this.getReflected()).b();
    }

    @Override
    public final Object invoke(Object _this, Object receiver) {
        this.b();
        throw null;
    }
}
