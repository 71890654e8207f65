/*
 * Immutable set of swipe thresholds: an edge exclusion width, a minimum distance, a minimum
 * velocity in pixels per second, the screen width and a horizontal dominance ratio. Value equality
 * and hashing cover all five fields.
 */
package app.ride6;

public final class PageSwitchSwipeSpec {
	public final float edgeExclusionPx;
	public final float minDistancePx;
	public final float minVelocityPxPerSec;
	public final float screenWidthPx;
	public final float horizontalDominance;

	public PageSwitchSwipeSpec(float edgeExclusionPx,
			float minDistancePx,
			float minVelocityPxPerSec,
			float screenWidthPx) {
		this.edgeExclusionPx = edgeExclusionPx;
		this.minDistancePx = minDistancePx;
		this.minVelocityPxPerSec = minVelocityPxPerSec;
		this.screenWidthPx = screenWidthPx;
		// horizontalDominance is not a constructor argument, and every instance gets 1.5. It
		// therefore never makes two specs unequal, and only the four passed values decide
		// equality.
		this.horizontalDominance = 1.5F;
	}

	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		else if(!(other instanceof PageSwitchSwipeSpec)) {
			return false;
		}
		else {
			PageSwitchSwipeSpec that = (PageSwitchSwipeSpec)other;
			// Float.compare counts NaN as equal to NaN and 0.0F as distinct from -0.0F.
			if(Float.compare(this.edgeExclusionPx, that.edgeExclusionPx) != 0) {
				return false;
			}
			else if(Float.compare(this.minDistancePx, that.minDistancePx) != 0) {
				return false;
			}
			else if(Float.compare(this.minVelocityPxPerSec, that.minVelocityPxPerSec) != 0) {
				return false;
			}
			else if(Float.compare(this.screenWidthPx, that.screenWidthPx) != 0) {
				return false;
			}
			else {
				return Float.compare(this.horizontalDominance, that.horizontalDominance) == 0;
			}
		}
	}

	public int hashCode() {
		// The hash folds the fields in declaration order, multiplying by 31 after each one except
		// the last.
		int result = Float.hashCode(this.edgeExclusionPx) * 31;
		result = (result + Float.hashCode(this.minDistancePx)) * 31;
		result = (result + Float.hashCode(this.minVelocityPxPerSec)) * 31;
		result = (result + Float.hashCode(this.screenWidthPx)) * 31;
		result = Float.hashCode(this.horizontalDominance) + result;
		return result;
	}

	public String toString() {
		return "PageSwitchSwipeSpec(edgeExclusionPx="
				+ this.edgeExclusionPx
				+ ", minDistancePx="
				+ this.minDistancePx
				+ ", minVelocityPxPerSec="
				+ this.minVelocityPxPerSec
				+ ", screenWidthPx="
				+ this.screenWidthPx
				+ ", horizontalDominance="
				+ this.horizontalDominance
				+ ')';
	}
}
