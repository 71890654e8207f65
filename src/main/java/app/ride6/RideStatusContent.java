/*
 * Compose content function that shows one of two bodies. When isActive, it renders a ControlLabel
 * whose text comes from RideUiUtils.stopUploadProgressText for state, width and height, laid out
 * full width with a top padding of 12. Otherwise it renders a PlaybackSlider driven by state,
 * enabled, both callbacks, the current progress and the visibility flag.
 */
package app.ride6;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import androidx.compose.ui.Modifier;

public final class RideStatusContent implements Function2 {
	public final boolean isActive;
	public final RideStatus state;
	public final int width;
	public final int height;
	public final boolean enabled;
	public final Function0 onStart;
	public final Function0 onStop;
	public final MutableFloatState progressState;
	public final MutableState visibleFlag;

	public RideStatusContent(boolean isActive,
			RideStatus state, int width, int height,
			boolean enabled,
			Function0 onStart,
			Function0 onStop,
			MutableFloatState progressState,
			MutableState visibleFlag) {
		this.isActive = isActive;
		this.state = state;
		this.width = width;
		this.height = height;
		this.enabled = enabled;
		this.onStart = onStart;
		this.onStop = onStop;
		this.progressState = progressState;
		this.visibleFlag = visibleFlag;
	}

	public final Object invoke(Object composer, Object flags) {
		Composer currentComposer = (Composer)composer;
		// When the low two bits of flags equal 2 and the composer reports skipping, the body is
		// skipped entirely and no child is recomposed.
		if((((Integer)flags).intValue() & 3) == 2 && currentComposer.getSkipping()) {
			currentComposer.skipToGroupEnd();
		}
		else {
			if(this.isActive) {
				// Each branch sits in its own replace group with a distinct key, so toggling
				// isActive replaces the other branch's slots instead of reusing them.
				currentComposer.startReplaceGroup(-1330869547);
				PlaybackControlKt.ControlLabel(RideUiUtils.INSTANCE.stopUploadProgressText(this.state, this.width, this.height),
						RideScreenKt.topPadding(12,
								androidx.compose.foundation.layout.SizeKt.fillMaxWidth(Modifier.Companion, 1.0F)),
						currentComposer,
						384);
				currentComposer.endReplaceGroup();
			}
			else {
				currentComposer.startReplaceGroup(-1330309222);
				// Progress and visibility are read from their states during composition, so a
				// change to either recomposes this scope.
				Float progress = this.progressState.getFloatValue();
				Boolean visible = (Boolean)this.visibleFlag.getValue();
				visible.getClass();
				PlaybackControlKt.PlaybackSlider(this.state,
						this.enabled,
						this.onStart,
						this.onStop,
						null,
						false,
						progress,
						visible,
						currentComposer,
						196608,
						16);
				currentComposer.endReplaceGroup();
			}
		}

		return Unit.INSTANCE;
	}
}
