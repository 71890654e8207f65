/*
 * A static initializer builds three ordinal-to-case tables, sized by RideStatus, RidePhase and
 * DeviceState. The public field receives the table sized by RidePhase.
 */
package app.ride6;

import app.ride2.DeviceState;

/** Lookup tables mapping enum ordinals to switch cases. */
public abstract class RideStatusSwitchMaps {
	public static final int[] $SwitchMap$app$ride6$RideStatus;

	static {
		// Entries left unset stay 0, which no switch case uses, so those ordinals fall to the
		// default branch.
		int[] statusMap = new int[RideStatus.values().length];
		// A NoSuchFieldError inside any block is swallowed. That entry stays 0 rather than failing
		// class initialization.
		try {
			statusMap[2] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			RideStatus status = RideStatus.READY_TO_START;
			statusMap[4] = 2;
		} catch (NoSuchFieldError ignored) {}
		int[] phaseMap = new int[RidePhase.values().length];
		try {
			// In this table ordinal 3 maps to case 1 and ordinal 5 maps to case 2.
			phaseMap[3] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			RidePhase phase = RidePhase.WAITING_FOR_LOCATION;
			phaseMap[5] = 2;
		} catch (NoSuchFieldError ignored) {}
		$SwitchMap$app$ride6$RideStatus = phaseMap;
		int[] deviceMap = new int[DeviceState.values().length];
		try {
			deviceMap[2] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			DeviceState device = DeviceState.IDLE;
			deviceMap[3] = 2;
		} catch (NoSuchFieldError ignored) {}
		try {
			DeviceState device = DeviceState.IDLE;
			deviceMap[4] = 3;
		} catch (NoSuchFieldError ignored) {}
		try {
			DeviceState device = DeviceState.IDLE;
			deviceMap[0] = 4;
		} catch (NoSuchFieldError ignored) {}
		try {
			DeviceState device = DeviceState.IDLE;
			deviceMap[5] = 5;
		} catch (NoSuchFieldError ignored) {}
		try {
			DeviceState device = DeviceState.IDLE;
			deviceMap[6] = 6;
		} catch (NoSuchFieldError ignored) {}
		try {
			DeviceState device = DeviceState.IDLE;
			deviceMap[1] = 7;
		} catch (NoSuchFieldError ignored) {}
	}
}
