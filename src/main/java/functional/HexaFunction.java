/*
 * Function type that takes six objects and returns one object through apply.
 */
package functional;

import R3.Function;

public interface HexaFunction extends Function {
    Object apply(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6);
}
