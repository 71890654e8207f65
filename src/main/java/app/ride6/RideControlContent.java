/*
 * Captures a ride status, an enabled flag, width and height, two callbacks, a modifier and flags.
 * On invoke it hands them unchanged to the singleton RideUiUtils.INSTANCE together with the
 * composer, and returns Unit.
 */
package app.ride6;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import kotlin.Unit;
import androidx.compose.ui.Modifier;

/**
 * Composable wrapper that forwards its captured arguments to RideUiUtils.RideControlBar.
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
		// updateChangedFlags is applied to the stored flags with bit 0 set, the same form the
		// other content wrappers here use.
		int updatedFlags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
		Function0 retry = this.onRetry;
		Modifier buttonModifier = this.modifier;
		RideUiUtils.INSTANCE.RideControlBar(this.state,
				this.enabled,
				this.width,
				this.height,
				this.onClick,
				retry,
				buttonModifier,
				currentComposer,
				updatedFlags,
				0);
		return Unit.INSTANCE;
	}
}
