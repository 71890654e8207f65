/*
 * Immutable pair of booleans for starting a route, compared by value. equals needs both fields to
 * match, and hashCode is 31 times the first field's hash plus the second field's hash.
 */
package app.ride6;

public final class RouteStartOptions {
  public final boolean skipPostureCalibration;
  public final boolean recordPostureSkip;

  public RouteStartOptions(boolean skipCalibration, boolean recordPostureSkip) {
    super();
    this.skipPostureCalibration = skipCalibration;
    this.recordPostureSkip = recordPostureSkip;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if(!(other instanceof RouteStartOptions)) {
      return false;
    }

    RouteStartOptions options = (RouteStartOptions) other;
    boolean otherSkip = options.skipPostureCalibration;
    if (this.skipPostureCalibration != otherSkip) {
      return false;
    }
    return this.recordPostureSkip == options.recordPostureSkip;
  }

  /**
   * Example: Boolean.hashCode gives 1231 for true and 1237 for false, so (true, false) hashes to
   * 1231 * 31 + 1237 = 39398.
   */
  @Override
  public final int hashCode() {
    int hash = Boolean.hashCode(this.skipPostureCalibration) * 31;
    return hash + Boolean.hashCode(this.recordPostureSkip);
  }

  @Override
  public final String toString() {
    return "RouteStartOptions(skipPostureCalibration=" + this.skipPostureCalibration + ", recordPostureSkip=" + this.recordPostureSkip + ")";
  }
}
