/*
 * It declares nothing, so it carries no state or behaviour.
 */
package app.login;

public final class UnusedComponentStub {
}
