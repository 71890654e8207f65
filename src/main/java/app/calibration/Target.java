/*
 * Immutable row and column pair with value equality, a 31-based hash and a readable toString.
 */
package app.calibration;

public final class Target {
    public final int row; // property
    public final int column; // property

    public Target(int row, int column) {
        this.row = row;
        this.column = column;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        Target location = other instanceof Target ? (Target) other : null;
        // A non-Target or null is unequal; otherwise the row and the column must both match.
        return location == null ? false : this.row == location.row ? this.column == location.column : false;
    }

    @Override
    public final int hashCode() {
        // Hash is row*31 + column, so Target(6, 3) gives 189 and Target(7, 4) gives 221.
        return Integer.hashCode(this.column) + Integer.hashCode(this.row) * 31;
    }

    @Override
    public final String toString() {
        return "Target(row=" + this.row + ", column=" + this.column + ")";
    }
}
