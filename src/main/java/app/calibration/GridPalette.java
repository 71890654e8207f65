/*
 * Value holder for four color ints (grid top, middle, bottom and seat frame) with value equality,
 * a hash built from all four fields and a readable toString.
 */
package app.calibration;

public final class GridPalette {
    public final int gridTopColor; // property
    public final int gridMidColor; // property
    public final int gridBottomColor; // property
    public final int seatFrameColor; // property

    public GridPalette(int gridTopColor, int gridMidColor, int gridBottomColor, int seatFrameColor) {
        this.gridTopColor = gridTopColor;
        this.gridMidColor = gridMidColor;
        this.gridBottomColor = gridBottomColor;
        this.seatFrameColor = seatFrameColor;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Anything that is not a GridPalette, null included, compares unequal; otherwise all four
        // colors must match, checked top, middle, bottom, then seat frame.
        GridPalette gridPalette = other instanceof GridPalette ? (GridPalette) other : null;
        return gridPalette == null
            ? false
            : this.gridTopColor == gridPalette.gridTopColor
                ? (
                    this.gridMidColor != gridPalette.gridMidColor
                        ? false
                        : (this.gridBottomColor != gridPalette.gridBottomColor ? false : this.seatFrameColor == gridPalette.seatFrameColor)
                )
                : false;
    }

    @Override
    public final int hashCode() {
        int v = Integer.hashCode(this.gridTopColor);
        // Hash is ((top*31 + mid)*31 + bottom)*31 + seatFrame, wrapping on int overflow; for
        // colors 1, 2, 3, 4 it is ((31+2)*31+3)*31+4 = 31810.
        return Integer.hashCode(this.seatFrameColor)
            + ((v * 0x1F + Integer.hashCode(this.gridMidColor)) * 0x1F + Integer.hashCode(this.gridBottomColor)) * 0x1F;
    }

    @Override
    public final String toString() {
        return "GridPalette(gridTopColor="
            + this.gridTopColor
            + ", gridMidColor="
            + this.gridMidColor
            + ", gridBottomColor="
            + this.gridBottomColor
            + ", seatFrameColor="
            + this.seatFrameColor
            + ")";
    }
}
