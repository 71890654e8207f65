/*
 * Holds one callable reference in final fields, all set by the single constructor: receiver,
 * owning class, name, signature, arity and a value taken from the flags. equals and hashCode both
 * use all seven fields.
 */
package kotlin.jvm.internal;

import hashing.HashMixer;

import java.io.Serializable;

/**
 * 可调用引用
 */
public class a_2 implements g_2, Serializable {
    public final Object a;
    public final Class b;
    public final String c;
    public final String d;
    public final boolean e;
    public final int f;
    public final int g;

    public a_2(int arity, int flags, Class owner, Object receiver, String name, String signature) {
        this.a = receiver;
        this.b = owner;
        this.c = name;
        this.d = signature;
        this.e = false;
        this.f = arity;
        // The shift drops the lowest flag bit, so flags 5 (binary 101) yields g = 2.
        this.g = flags >> 1;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof a_2)) {
            return false;
        } else {
            a_2 that = (a_2) other;
            // c and d are dereferenced directly, so a null name or signature throws
            // NullPointerException here.
            return this.e == that.e
                && this.f == that.f
                && this.g == that.g
                && k_2.a(this.a, that.a)
                && k_2.a(this.b, that.b)
                && this.c.equals(that.c)
                && this.d.equals(that.d);
        }
    }

    @Override
    public final int getArity() {
        return this.f;
    }

    @Override
    public final int hashCode() {
        int result = this.a != null ? this.a.hashCode() : 0;
        result = (result * 31 + (this.b != null ? this.b.hashCode() : 0)) * 31;
        result = HashMixer.mixString(result, 31, this.c);
        result = HashMixer.mixString(result, 31, this.d);
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = result + (this.e ? 1231 : 1237);
        result = result * 31 + this.f;
        return result * 31 + this.g;
    }

    @Override
    public final String toString() {
        y_2.a.getClass();
        return z_2.a(this);
    }
}
