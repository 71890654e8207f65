/*
 * Immutable value holding a duration in seconds, a distance in meters and an end timestamp endMs,
 * with value-based equality, hashing and a readable toString.
 */
package app.ride6;

public final class DisplacementSlice {
	public final long endMs;
	public final double seconds;
	public final double meters;

	public DisplacementSlice(double seconds, double meters, long endMs) {
		this.endMs = endMs;
		this.seconds = seconds;
		this.meters = meters;
	}

	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		else if(!(other instanceof DisplacementSlice)) {
			return false;
		}
		else {
			DisplacementSlice that = (DisplacementSlice)other;
			if(this.endMs != that.endMs) {
				return false;
			}
			else if(Double.compare(this.seconds, that.seconds) != 0) {
				return false;
			}
			else {
				return Double.compare(this.meters, that.meters) == 0;
			}
		}
	}

	public int hashCode() {
		// The fields are folded as (h(endMs)*31 + h(seconds))*31 + h(meters), in the same order
		// equals checks them.
		int result = Long.hashCode(this.endMs) * 31;
		result = (result + Double.hashCode(this.seconds)) * 31;
		result = Double.hashCode(this.meters) + result;
		return result;
	}

	public String toString() {
		return "DisplacementSlice(endMs="
				+ this.endMs
				+ ", seconds="
				+ this.seconds
				+ ", meters="
				+ this.meters
				+ ')';
	}
}
