/*
 * Read-only counterpart of m_2: constructor arguments go unchanged to s_2, and computeReflected
 * returns the instance itself. getGetter and getDelegate cast the getReflected object to
 * PropertyAccess and throw ClassCastException if it is not one.
 */
package kotlin.jvm.internal;

import reflection.Callable;
import reflection.PropertyAccess;
import reflection.PropertyGetter;
import reflection.ValueGetter;

/**
 * 只读属性引用的基类
 */
public abstract class p_2 extends s_2 implements PropertyAccess {

    public ValueGetter getGetter_2() {
        getGetter();
        return null;
    }

    @Override
    public Callable computeReflected() {
        y_2.a.getClass();
        return this;
    }

    public p_2(Object obj, Class owner, String name, String signature, int flags) {
        super(obj, owner, name, signature, flags);
    }

    @Override
    public Object getDelegate(Object receiver) {
        return ((PropertyAccess) this.getReflected()).getDelegate(receiver);
    }

    @Override
    public PropertyGetter getGetter() {
        ((PropertyAccess) this.getReflected()).getGetter();
        return null;
    }

    /**
     * A one-receiver invoke is answered by get on that same receiver.
     */
    @Override
    public Object invoke(Object _this) {
        return this.get(_this);
    }
}
