package app.ride6;

import functional.Function0;
import functional.Function2;
import m0.Composer;
import R3.Unit;
import u0.a_2;

/**
 * Kind 0 draws RideScreenKt.ClickableBox and any other kind draws ActionBar. Both constructors
 * store an a_2, so the casts below hold. Note that the two constructors take their arguments in
 * different orders.
 */
public final class ActionLauncher implements Function2 {
	public final int kind;
	public final Function0 callback;
	public final Function2 action;
	public final int flags;

	public ActionLauncher(Function0 callback, a_2 launcher, int flags) {
		this.kind = 0;
		this.callback = callback;
		this.action = launcher;
		this.flags = flags;
	}

	public ActionLauncher(a_2 launcher, Function0 titleText, int flags) {
		this.kind = 1;
		this.action = launcher;
		this.callback = titleText;
		this.flags = flags;
	}

	public final Object invoke(Object composer, Object flags) {
		int kind = this.kind;
		Composer currentComposer = (Composer) composer;
		((Integer)flags).getClass();
		switch(kind) {
			case 0: {
				int updatedFlags = m0.q_2.V(this.flags | 1);
				a_2 content = (a_2) this.action;
				RideScreenKt.ClickableBox(updatedFlags, this.callback, currentComposer, content);
				return Unit.INSTANCE;
			}
			default:
				RideScreenKt.ActionBar(m0.q_2.V(this.flags | 1),
						this.callback,
						currentComposer,
						(a_2) this.action);
				return Unit.INSTANCE;
		}
	}
}
