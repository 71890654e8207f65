/*
 * Immutable value holder for one location sample plus measures relative to the previous sample.
 * The constructor sets all eleven fields once. equals, hashCode and toString each cover every
 * field in declaration order, so instances behave as values in sets and as map keys.
 */
package location2;

/**
 * 过滤后的位置点数据类
 */
public final class FilteredLocationPoint {
    public final double lng;                  // 经度
    public final double lat;                  // 纬度
    public final long timestamp;              // 时间戳
    public final float accuracy;              // 精度
    public final double speed;                // 速度
    public final float bearing;               // 方向
    public final int locationType;            // 定位类型
    public final boolean isGPS;               // 是否为 GPS 定位
    public final double distanceFromLast;     // 与上一点的距离
    public final double timeIntervalFromLast; // 与上一点的时间间隔
    public final double calculatedSpeed;      // 计算得到的速度

    /**
     * Each argument is stored as given with no range checks; distance, interval and speed relative
     * to the previous point must be worked out by the caller.
     */
    public FilteredLocationPoint(double lng, double lat, long timestamp, float accuracy, double speed, float bearing,
            int locationType, boolean isGPS, double distanceFromLast, double timeIntervalFromLast,
            double calculatedSpeed) {
        this.lng = lng;
        this.lat = lat;
        this.timestamp = timestamp;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.locationType = locationType;
        this.isGPS = isGPS;
        this.distanceFromLast = distanceFromLast;
        this.timeIntervalFromLast = timeIntervalFromLast;
        this.calculatedSpeed = calculatedSpeed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FilteredLocationPoint)) {
            return false;
        }
        FilteredLocationPoint that = (FilteredLocationPoint) other;
        // Double.compare instead of == treats NaN as equal to NaN and 0.0 as unequal to -0.0,
        // matching Double.hashCode so that equal points always hash alike.
        if (Double.compare(lng, that.lng) != 0) {
            return false;
        }
        if (Double.compare(lat, that.lat) != 0) {
            return false;
        }
        if (timestamp != that.timestamp) {
            return false;
        }
        // Float.compare gives the float fields the same NaN and signed-zero handling.
        if (Float.compare(accuracy, that.accuracy) != 0) {
            return false;
        }
        if (Double.compare(speed, that.speed) != 0) {
            return false;
        }
        if (Float.compare(bearing, that.bearing) != 0) {
            return false;
        }
        if (locationType != that.locationType) {
            return false;
        }
        if (isGPS != that.isGPS) {
            return false;
        }
        if (Double.compare(distanceFromLast, that.distanceFromLast) != 0) {
            return false;
        }
        if (Double.compare(timeIntervalFromLast, that.timeIntervalFromLast) != 0) {
            return false;
        }
        return Double.compare(calculatedSpeed, that.calculatedSpeed) == 0;
    }

    @Override
    public final int hashCode() {
        // Each step adds one field's hash and multiplies by 31, with the last field added
        // unmultiplied, and overflow wraps without error. Long.hashCode folds timestamp as t ^ (t
        // >>> 32), so timestamp 1 contributes 1, and isGPS contributes 1231 when true or 1237 when
        // false.
        int result = Double.hashCode(lng) * 31;
        result = (((result + Double.hashCode(lat)) * 31 + Long.hashCode(timestamp)) * 31 + Float.hashCode(accuracy)) * 31;
        result = ((result + Double.hashCode(speed)) * 31 + Float.hashCode(bearing)) * 31;
        result = ((result + Integer.hashCode(locationType)) * 31 + Boolean.hashCode(isGPS)) * 31;
        result = (result + Double.hashCode(distanceFromLast)) * 31;
        result = (result + Double.hashCode(timeIntervalFromLast)) * 31;
        return Double.hashCode(calculatedSpeed) + result;
    }

    @Override
    public final String toString() {
        // Numbers use Java's default text, so a float accuracy of 5 prints as accuracy=5.0.
        return "FilteredLocationPoint(lng=" + lng + ", lat=" + lat + ", timestamp=" + timestamp + ", accuracy="
                + accuracy + ", speed=" + speed + ", bearing=" + bearing + ", locationType=" + locationType
                + ", isGPS=" + isGPS + ", distanceFromLast=" + distanceFromLast + ", timeIntervalFromLast="
                + timeIntervalFromLast + ", calculatedSpeed=" + calculatedSpeed + ")";
    }
}
