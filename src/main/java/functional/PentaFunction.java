/*
 * Function type that takes five objects and returns one object through apply.
 */
package functional;

import R3.Function;

public interface PentaFunction extends Function {
    Object apply(Object obj, Object obj2, Object obj3, Object obj4, Object obj5);
}
