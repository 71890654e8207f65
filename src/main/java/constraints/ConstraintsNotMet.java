/*
 * A ConstraintState carrying an int reason, with value equality: two instances are equal exactly
 * when their reasons match, and the hash is the reason's.
 */
package constraints;

import helpers.ComposableCache;

public final class ConstraintsNotMet extends ConstraintState {
    public final int reason;

    public ConstraintsNotMet(int reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConstraintsNotMet)) return false;
        ConstraintsNotMet constraintsNotMet = (ConstraintsNotMet) other;
        return this.reason == constraintsNotMet.reason;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.reason);
    }

    @Override
    public final String toString() {
        // The prefix, the reason and ')' are passed to ComposableCache.appendClosing to form the
        // string.
        return ComposableCache.appendClosing(new StringBuilder("ConstraintsNotMet(reason="), this.reason, ')');
    }
}
