package app.ride6;

/** Lookup table mapping drag mode ordinals to switch cases. */
public abstract class MoveSwitchMap {
	public static final int[] $SwitchMap$app$ride6$DragMode;

	static {
		int[] modeMap = new int[DragMode.values().length];
		try {
			DragMode mode = DragMode.Move;
			modeMap[0] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			DragMode mode = DragMode.Move;
			modeMap[1] = 2;
		} catch (NoSuchFieldError ignored) {}
		$SwitchMap$app$ride6$DragMode = modeMap;
	}
}
