/*
 * A static initializer builds ordinal-to-case tables sized by LocationGate, RidePhase and MapMode.
 * Only the LocationGate-sized table is stored in the public field.
 */
package app.ride6;

import app.map.MapMode;

/** Lookup tables mapping enum ordinals to switch cases. */
public abstract class StateSwitchMaps {
	public static final int[] $SwitchMap$app$ride6$LocationGate;

	static {
		// In the gate table, ordinals 1, 2 and 0 map to cases 1, 2 and 3.
		int[] gateMap = new int[LocationGate.values().length];
		// Each assignment sits in its own try. A NoSuchFieldError for one constant leaves only
		// that entry at 0, the value no case matches.
		try {
			gateMap[1] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			LocationGate gate = LocationGate.READY;
			gateMap[2] = 2;
		} catch (NoSuchFieldError ignored) {}
		try {
			LocationGate gate = LocationGate.READY;
			gateMap[0] = 3;
		} catch (NoSuchFieldError ignored) {}
		int[] phaseMap = new int[RidePhase.values().length];
		// The phase table maps ordinal 7 to case 1 and ordinal 2 to case 2, then ordinals 0, 1, 3,
		// 4, 5 and 6 to cases 3 through 8.
		try {
			phaseMap[7] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			RidePhase phase = RidePhase.WAITING_FOR_LOCATION;
			phaseMap[2] = 2;
		} catch (NoSuchFieldError ignored) {}
		try {
			RidePhase phase = RidePhase.WAITING_FOR_LOCATION;
			phaseMap[0] = 3;
		} catch (NoSuchFieldError ignored) {}
		try {
			RidePhase phase = RidePhase.WAITING_FOR_LOCATION;
			phaseMap[1] = 4;
		} catch (NoSuchFieldError ignored) {}
		try {
			RidePhase phase = RidePhase.WAITING_FOR_LOCATION;
			phaseMap[3] = 5;
		} catch (NoSuchFieldError ignored) {}
		try {
			RidePhase phase = RidePhase.WAITING_FOR_LOCATION;
			phaseMap[4] = 6;
		} catch (NoSuchFieldError ignored) {}
		try {
			RidePhase phase = RidePhase.WAITING_FOR_LOCATION;
			phaseMap[5] = 7;
		} catch (NoSuchFieldError ignored) {}
		try {
			RidePhase phase = RidePhase.WAITING_FOR_LOCATION;
			phaseMap[6] = 8;
		} catch (NoSuchFieldError ignored) {}
		$SwitchMap$app$ride6$LocationGate = gateMap;
		int[] mapModeMap = new int[MapMode.values().length];
		// MapMode ordinals 2, 3, 1, 4 and 0 map to cases 1 to 5.
		try {
			mapModeMap[2] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			MapMode mode = MapMode.NONE;
			mapModeMap[3] = 2;
		} catch (NoSuchFieldError ignored) {}
		try {
			MapMode mode = MapMode.NONE;
			mapModeMap[1] = 3;
		} catch (NoSuchFieldError ignored) {}
		try {
			MapMode mode = MapMode.NONE;
			mapModeMap[4] = 4;
		} catch (NoSuchFieldError ignored) {}
		try {
			MapMode mode = MapMode.NONE;
			mapModeMap[0] = 5;
		} catch (NoSuchFieldError ignored) {}
	}
}
