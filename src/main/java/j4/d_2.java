/*
 * At class load, b becomes a b_2 if b4.a_2.a is non-null and below 34, otherwise a k4.a_2.
 */
package j4;

public abstract class d_2 {
    public static final c_2 a = new c_2();
    public static final a_2 b;

    static {
        Integer sdkVersion = b4.a_2.a;
        b = sdkVersion != null && sdkVersion.intValue() < 34 ? new b_2() : new k4.a_2();
    }
}
