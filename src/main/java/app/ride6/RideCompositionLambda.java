/*
 * Compose content function that renders RideScreenKt.StepIndicator with the captured step ordinal,
 * dimension and modifier. It passes the current composer and a recompose mask built from the
 * stored flags with the low bit set.
 */
package app.ride6;

import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import kotlin.Unit;
import androidx.compose.ui.Modifier;

public final class RideCompositionLambda implements Function2 {
	public final int stepOrdinal;
	public final long dimension;
	public final Modifier modifier;
	public final int flags;

	public RideCompositionLambda(int stepOrdinal, long dimension, Modifier modifier, int flags) {
		this.stepOrdinal = stepOrdinal;
		this.dimension = dimension;
		this.modifier = modifier;
		this.flags = flags;
	}

	public final Object invoke(Object composer, Object flags) {
		Composer currentComposer = (Composer) composer;
		((Integer)flags).getClass();
		int updatedFlags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
		RideScreenKt.StepIndicator(this.stepOrdinal,
				this.dimension,
				this.modifier,
				currentComposer,
				updatedFlags);
		return Unit.INSTANCE;
	}
}
