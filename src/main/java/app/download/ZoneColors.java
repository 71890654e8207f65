/*
 * Holds the speed-zone color scheme: three consecutive 10 km/h zones from 30 to 60, plus a color
 * lookup per speed.
 */
package app.download;

import androidx.compose.ui.graphics.ColorKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class ZoneColors {
    public static final long defaultColor = ColorKt.Color(4278216959L);

    public static final List zones = CollectionsKt.listOf(new SpeedZone[]{new SpeedZone(30.0f, 40.0f, ColorKt.Color(4284701695L)), new SpeedZone(40.0f, 50.0f, ColorKt.Color(4294942531L)), new SpeedZone(50.0f, 60.0f, ColorKt.Color(4294921566L))});

    public static final long zoneColorFor(int speedKmh) {
        // Repeats the zone bounds and colors instead of reading zones, so both must change
        // together; 29 and 61 give ColorDefaults.none, and 60 still falls in the top zone.
        return speedKmh < 30 ? ColorDefaults.none : speedKmh < 40 ? ColorKt.Color(4284701695L) : speedKmh < 50 ? ColorKt.Color(4294942531L) : speedKmh <= 60 ? ColorKt.Color(4294921566L) : ColorDefaults.none;
    }
}
