/*
 * Abstract base for mutable property references that passes its constructor arguments unchanged to
 * s_2 and returns itself from computeReflected. getGetter, getSetter and getDelegate cast the
 * object from getReflected to MutablePropertyAccess before calling it, so a ClassCastException
 * follows if that object is any other type.
 */
package kotlin.jvm.internal;

import reflection.Callable;
import reflection.MutablePropertyAccess;
import reflection.PropertyGetter;
import reflection.PropertySetter;
import reflection.ValueGetter;
import reflection.ValueSetter;

/**
 * 可变属性引用的基类
 */
public abstract class m_2 extends s_2 implements MutablePropertyAccess {

    public m_2(Object obj, Class owner, String name, String signature, int flags) {
        super(obj, owner, name, signature, flags);
    }

    public ValueGetter getGetter_2() {
        getGetter();
        return null;
    }

    public ValueSetter getSetter_2() {
        getSetter();
        return null;
    }

    @Override
    public Callable computeReflected() {
        // The getClass result is discarded; the call only throws NullPointerException when y_2.a
        // is null.
        y_2.a.getClass();
        return this;
    }

    @Override
    public PropertyGetter getGetter() {
        ((MutablePropertyAccess) this.getReflected()).getGetter();
        return null;
    }

    @Override
    public PropertySetter getSetter() {
        ((MutablePropertyAccess) this.getReflected()).getSetter();
        return null;
    }

    @Override
    public Object getDelegate(Object receiver) {
        return ((MutablePropertyAccess) this.getReflected()).getDelegate(receiver);
    }

    @Override
    public Object invoke(Object _this) {
        return this.get(_this);
    }
}
