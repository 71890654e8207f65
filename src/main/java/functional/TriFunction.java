/*
 * Function type that takes three objects and returns one object through apply.
 */
package functional;

import R3.Function;

public interface TriFunction extends Function {
    Object apply(Object obj, Object obj2, Object obj3);
}
