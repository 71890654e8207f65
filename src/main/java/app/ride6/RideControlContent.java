package app.ride6;

import functional.Function0;
import functional.Function2;
import m0.Composer;
import R3.Unit;
import app.ble.rules.Modifier;

/**
 * Composable wrapper that forwards its captured arguments to RideUiUtils.RideControlButton.
 */
public final class RideControlContent implements Function2 {
	public final RideStatus state;
	public final boolean enabled;
	public final int width;
	public final int height;
	public final Function0 onClick;
	public final Function0 onRetry;
	public final Modifier modifier;
	public final int flags;

	public RideControlContent(RideStatus state,
			boolean enabled,
			int width,
			int height,
			Function0 onClick,
			Function0 onRetry,
			Modifier modifier,
			int flags) {
		this.state = state;
		this.enabled = enabled;
		this.width = width;
		this.height = height;
		this.onClick = onClick;
		this.onRetry = onRetry;
		this.modifier = modifier;
		this.flags = flags;
	}

	public final Object invoke(Object composer, Object flags) {
		Composer currentComposer = (Composer) composer;
		((Integer)flags).getClass();
		// The flags passed in at call time are only unboxed. The stored flags, with bit 0 set, go
		// through m0.q_2.V and are what the button receives.
		int updatedFlags = m0.q_2.V(this.flags | 1);
		Function0 retry = this.onRetry;
		Modifier buttonModifier = this.modifier;
		RideUiUtils.RideControlButton(this.state,
				this.enabled,
				this.width,
				this.height,
				this.onClick,
				retry,
				buttonModifier,
				currentComposer,
				updatedFlags);
		return Unit.INSTANCE;
	}
}
