/*
 * Click handler for leaving the screen. When enabled, it resets the controller through
 * resetIfReady and pops the navigation back stack; otherwise it raises the stop-dialog flag and
 * stays.
 */
package app.ride6;

import kotlin.jvm.functions.Function0;
import androidx.navigation.NavHostController;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;

public final class ToggleAction implements Function0 {
	public final boolean enabled;
	public final RideViewModel controller;
	public final NavHostController mapHolder;
	public final MutableState flag;

	public ToggleAction(boolean enabled, RideViewModel controller, NavHostController mapHolder, MutableState showStopDialog) {
		this.enabled = enabled;
		this.controller = controller;
		this.mapHolder = mapHolder;
		this.flag = showStopDialog;
	}

	public final Object invoke() {
		if(this.enabled) {
			// The reset runs before the pop, so the controller is already reset when the screen
			// leaves the back stack.
			this.controller.resetIfReady();
			this.mapHolder.popBackStack();
		}
		else {
			MutableState dialogFlag = this.flag;
			Boolean shown = true;
			dialogFlag.setValue(shown);
		}

		return Unit.INSTANCE;
	}
}
