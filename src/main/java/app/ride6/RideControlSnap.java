/*
 * Immutable position of a docked control: a DockSide plus x and y coordinates, compared and hashed
 * by all three.
 */
package app.ride6;

public final class RideControlSnap {
	public final DockSide dock;
	public final float x;
	public final float y;

	public RideControlSnap(DockSide dock, float x, float y) {
		this.dock = dock;
		this.x = x;
		this.y = y;
	}

	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		else if(!(other instanceof RideControlSnap)) {
			return false;
		}
		else {
			RideControlSnap that = (RideControlSnap)other;
			// dock is compared by reference with !=.
			if(this.dock != that.dock) {
				return false;
			}
			else if(Float.compare(this.x, that.x) != 0) {
				return false;
			}
			else {
				return Float.compare(this.y, that.y) == 0;
			}
		}
	}

	public int hashCode() {
		// hashCode calls dock.hashCode(), so it throws NullPointerException when dock is null,
		// although equals accepts a null dock.
		int result = this.dock.hashCode() * 31;
		result = (result + Float.hashCode(this.x)) * 31;
		result = Float.hashCode(this.y) + result;
		return result;
	}

	public String toString() {
		return "RideControlSnap(dock=" + this.dock + ", x=" + this.x + ", y=" + this.y + ')';
	}
}
