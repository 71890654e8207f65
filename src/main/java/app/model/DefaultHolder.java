/*
 * Provides one shared N0_2, built once at class initialization from NullSupplier.INSTANCE.
 */
package app.model;

import m0.N0_2;

public abstract class DefaultHolder {
    public static final N0_2 DEFAULT_HOLDER =
            new N0_2(NullSupplier.INSTANCE);
}
