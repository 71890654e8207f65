/*
 * Adapts two stored arguments into a Compose content function taking (Composer, Integer). invoke
 * switches on kind, passes callback and action to one of two RideScreenKt composables along with
 * the current composer, and returns Unit. The recompose mask comes from the stored flags, not from
 * the flags argument passed to invoke.
 */
package app.ride6;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import kotlin.Unit;
import androidx.compose.runtime.internal.ComposableLambda;

/**
 * Kind 0 draws RideScreenKt.QuickActionButton and any other kind draws MapButton. Both
 * constructors store a ComposableLambda, so the casts below hold. Note that the two constructors take their arguments in
 * different orders.
 */
public final class ActionLauncher implements Function2 {
	public final int kind;
	public final Function0 callback;
	public final Function2 action;
	public final int flags;

	public ActionLauncher(Function0 callback, ComposableLambda launcher, int flags) {
		this.kind = 0;
		this.callback = callback;
		this.action = launcher;
		this.flags = flags;
	}

	public ActionLauncher(ComposableLambda launcher, Function0 titleText, int flags) {
		this.kind = 1;
		this.action = launcher;
		this.callback = titleText;
		this.flags = flags;
	}

	public final Object invoke(Object composer, Object flags) {
		// kind is fixed by whichever constructor ran: 0 for the (callback, launcher) order and 1
		// for the (launcher, titleText) order.
		int kind = this.kind;
		Composer currentComposer = (Composer) composer;
		((Integer)flags).getClass();
		switch(kind) {
			case 0: {
				int updatedFlags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
				ComposableLambda content = (ComposableLambda) this.action;
				RideScreenKt.QuickActionButton(this.callback, (Function2) content, currentComposer, updatedFlags);
				return Unit.INSTANCE;
			}
			default:
				RideScreenKt.MapButton(this.callback,
						(Function2) this.action,
						currentComposer,
						androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
				return Unit.INSTANCE;
		}
	}
}
