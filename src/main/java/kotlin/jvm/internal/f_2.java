/*
 * Declares one method, a, which returns a ClassInfo.
 */
package kotlin.jvm.internal;

import types.ClassInfo;

public interface f_2 {
    ClassInfo a();
}
