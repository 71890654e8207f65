/*
 * Immutable set of location filter thresholds whose only constructor assigns fixed defaults, so
 * every instance holds identical values. equals, hashCode and toString are value-based over all
 * eleven fields, which makes any two instances equal, with the same hash and the same text.
 */
package location2;

/**
 * 过滤器配置参数类
 */
public final class LocationFilterConfig {
    public final float maxAccuracy;                 // 最大允许精度
    public final double maxSpeed;                   // 最大允许速度
    public final double minSpeed;                   // 最小有效速度
    public final double maxAcceleration;            // 最大允许加速度
    public final double minTimeInterval;            // 最小时间间隔
    public final double maxTimeInterval;            // 最大时间间隔
    public final double maxDeviationDistance;       // 最大偏离距离
    public final boolean preferGPS;                 // 是否优先 GPS
    public final double smoothingStrength;          // 平滑强度
    public final double stationaryWindowSeconds;    // 静止检测窗口
    public final double stationaryDistanceThreshold; // 静止距离阈值

    /**
     * The defaults give proper ranges: minSpeed 0.5 is below maxSpeed 25, and minTimeInterval 0.5
     * is below maxTimeInterval 10. No check here enforces that order.
     */
    public LocationFilterConfig() {
        // The F suffix is required because maxAccuracy is a float; assigning the double literal
        // 50.0 would not compile without a cast.
        maxAccuracy = 50.0F;
        maxSpeed = 25.0;
        minSpeed = 0.5;
        maxAcceleration = 5.0;
        minTimeInterval = 0.5;
        maxTimeInterval = 10.0;
        maxDeviationDistance = 100.0;
        preferGPS = true;
        smoothingStrength = 0.3;
        stationaryWindowSeconds = 3.0;
        stationaryDistanceThreshold = 5.0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocationFilterConfig)) {
            return false;
        }
        LocationFilterConfig that = (LocationFilterConfig) other;
        // Float.compare and Double.compare treat NaN as equal to itself and separate 0.0 from
        // -0.0, which keeps them consistent with the Float.hashCode and Double.hashCode calls in
        // hashCode.
        if (Float.compare(maxAccuracy, that.maxAccuracy) != 0) {
            return false;
        }
        if (Double.compare(maxSpeed, that.maxSpeed) != 0) {
            return false;
        }
        if (Double.compare(minSpeed, that.minSpeed) != 0) {
            return false;
        }
        if (Double.compare(maxAcceleration, that.maxAcceleration) != 0) {
            return false;
        }
        if (Double.compare(minTimeInterval, that.minTimeInterval) != 0) {
            return false;
        }
        if (Double.compare(maxTimeInterval, that.maxTimeInterval) != 0) {
            return false;
        }
        if (Double.compare(maxDeviationDistance, that.maxDeviationDistance) != 0) {
            return false;
        }
        // The boolean is compared directly because it has no NaN or signed-zero cases.
        if (preferGPS != that.preferGPS) {
            return false;
        }
        if (Double.compare(smoothingStrength, that.smoothingStrength) != 0) {
            return false;
        }
        if (Double.compare(stationaryWindowSeconds, that.stationaryWindowSeconds) != 0) {
            return false;
        }
        return Double.compare(stationaryDistanceThreshold, that.stationaryDistanceThreshold) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields enter the 31-based chain in declaration order; each addition is followed by a
        // multiply except the last, and int overflow simply wraps.
        int result = Float.hashCode(maxAccuracy) * 31;
        result = (result + Double.hashCode(maxSpeed)) * 31;
        result = (result + Double.hashCode(minSpeed)) * 31;
        result = (result + Double.hashCode(maxAcceleration)) * 31;
        result = (result + Double.hashCode(minTimeInterval)) * 31;
        result = (result + Double.hashCode(maxTimeInterval)) * 31;
        // preferGPS is true in every instance, so Boolean.hashCode adds 1231 at this step.
        result = ((result + Double.hashCode(maxDeviationDistance)) * 31 + Boolean.hashCode(preferGPS)) * 31;
        result = (result + Double.hashCode(smoothingStrength)) * 31;
        result = (result + Double.hashCode(stationaryWindowSeconds)) * 31;
        return Double.hashCode(stationaryDistanceThreshold) + result;
    }

    @Override
    public final String toString() {
        // Lists every field in declaration order; maxAccuracy prints as 50.0 and preferGPS as true
        // for any instance.
        return "LocationFilterConfig(maxAccuracy=" + maxAccuracy + ", maxSpeed=" + maxSpeed + ", minSpeed=" + minSpeed
                + ", maxAcceleration=" + maxAcceleration + ", minTimeInterval=" + minTimeInterval
                + ", maxTimeInterval=" + maxTimeInterval + ", maxDeviationDistance=" + maxDeviationDistance
                + ", preferGPS=" + preferGPS + ", smoothingStrength=" + smoothingStrength
                + ", stationaryWindowSeconds=" + stationaryWindowSeconds
                + ", stationaryDistanceThreshold=" + stationaryDistanceThreshold + ")";
    }
}
