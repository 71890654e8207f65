/*
 * Resumption frame for RideViewModel.startRouteNavigation. invokeSuspend stores the resumed value,
 * sets the sign bit of label and calls startRouteNavigation again with null arguments and this
 * frame, so that method picks up from its saved state.
 */
package app.ride6;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ControllerContinuation extends ContinuationImpl {
	public String semVer;
	public Object value;
	public int label;
	public final RideViewModel controller;

	public ControllerContinuation(RideViewModel controller, Continuation completion) {
		super(completion);
		this.controller = controller;
	}

	@Override
	public final Object invokeSuspend(Object value) {
		this.value = value;
		this.label |= 0x80000000;
		return this.controller.startRouteNavigation(null, null, this);
	}
}
