/*
 * Abstract base with no members of its own; its contract comes only from the interface it
 * implements.
 */
package base;

public abstract class BaseHolder implements q2.a_2 {
}
