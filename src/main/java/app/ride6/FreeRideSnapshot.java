/*
 * Immutable record of seven ride readings: current and maximum speed, distance in meters, elapsed
 * seconds, calories, whether the ride is paused and whether any location sample exists. The
 * no-argument constructor yields all zeros with both booleans false. Equality and hashing cover
 * all seven fields, so two snapshots with identical readings are equal and hash alike.
 */
package app.ride6;

public final class FreeRideSnapshot {
	public final double speedKmh;
	public final double maxSpeedKmh;
	public final int distanceMeters;
	public final int elapsedSecs;
	public final int caloriesKcal;
	public final boolean isPaused;
	public final boolean hasLocationSample;

	public FreeRideSnapshot() {
		this(0.0D, 0.0D, 0, 0, 0, false, false);
	}

	public FreeRideSnapshot(double speedKmh,
			double maxSpeedKmh,
			int distanceMeters,
			int elapsedSecs,
			int caloriesKcal,
			boolean isPaused,
			boolean hasLocationSample) {
		this.speedKmh = speedKmh;
		this.maxSpeedKmh = maxSpeedKmh;
		this.distanceMeters = distanceMeters;
		this.elapsedSecs = elapsedSecs;
		this.caloriesKcal = caloriesKcal;
		this.isPaused = isPaused;
		this.hasLocationSample = hasLocationSample;
	}

	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		else if(!(other instanceof FreeRideSnapshot)) {
			return false;
		}
		else {
			FreeRideSnapshot that = (FreeRideSnapshot)other;
			// Both speeds go through Double.compare, so NaN readings equal each other and 0.0
			// differs from -0.0. The int and boolean fields use plain comparison.
			if(Double.compare(this.speedKmh, that.speedKmh) != 0) {
				return false;
			}
			else if(Double.compare(this.maxSpeedKmh, that.maxSpeedKmh) != 0) {
				return false;
			}
			else if(this.distanceMeters != that.distanceMeters) {
				return false;
			}
			else if(this.elapsedSecs != that.elapsedSecs) {
				return false;
			}
			else if(this.caloriesKcal != that.caloriesKcal) {
				return false;
			}
			else if(this.isPaused != that.isPaused) {
				return false;
			}
			else {
				return this.hasLocationSample == that.hasLocationSample;
			}
		}
	}

	public int hashCode() {
		// Each field is added and the sum is multiplied by 31 before the next one.
		// hasLocationSample is added last without a multiply, and the booleans hash through
		// Boolean.hashCode.
		int result = Double.hashCode(this.speedKmh) * 31;
		result = (result + Double.hashCode(this.maxSpeedKmh)) * 31;
		result = (result + this.distanceMeters) * 31;
		result = (result + this.elapsedSecs) * 31;
		result = (result + this.caloriesKcal) * 31;
		result = (result + Boolean.hashCode(this.isPaused)) * 31;
		result = result + Boolean.hashCode(this.hasLocationSample);
		return result;
	}

	public String toString() {
		return "FreeRideSnapshot(speedKmh=" + this.speedKmh
				+ ", maxSpeedKmh="
				+ this.maxSpeedKmh
				+ ", distanceMeters="
				+ this.distanceMeters
				+ ", elapsedSecs="
				+ this.elapsedSecs
				+ ", caloriesKcal="
				+ this.caloriesKcal
				+ ", isPaused="
				+ this.isPaused
				+ ", hasLocationSample="
				+ this.hasLocationSample
				+ ')';
	}
}
