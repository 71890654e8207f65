/*
 * Two static helpers that null-check their instance argument through getClass: clampIfActive
 * zeroes speed unless the device is ACTIVE, and formatDuration renders seconds as hh:mm:ss.
 */
package app.ride5;

import app.ride2.DeviceState;

import java.util.Locale;

public final class RideUtilsKt {
    public static final float clampIfActive(RideUtilsKt rideUtils, double speedKmh, DeviceState deviceState) {
        rideUtils.getClass();
        // values up to 4.0 give 0; larger ones are capped at 60.0
        double clamped = deviceState == DeviceState.ACTIVE && !(speedKmh <= 4.0) ? (speedKmh > 60.0 ? 60.0 : speedKmh) : 0.0;
        return (float) clamped;
    }

    public static final String formatDuration(RideUtilsKt rideUtils, long durationSeconds) {
        rideUtils.getClass();
        // Hours do not wrap at 24, so 90061 s gives 25:01:01.
        long hours = durationSeconds / 3600;
        long remainder = durationSeconds % 3600;
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                hours, remainder / 60, durationSeconds % 60);
    }
}
