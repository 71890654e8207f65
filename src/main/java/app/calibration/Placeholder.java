/*
 * Empty final class with no members, state or behaviour.
 */
package app.calibration;

public final class Placeholder {}
