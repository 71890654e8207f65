package app.ride6;

import app.ride2.DeviceState;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Frame for resuming RideStateCollector.applyDeviceState. controller and status keep locals alive across
 * suspension.
 */
public final class DockCheckContinuation extends ContinuationImpl {
	public RideViewModel controller;
	public DeviceState status;
	public Object value;
	public int label;
	public final RideStateCollector source;

	public DockCheckContinuation(RideStateCollector source, Continuation completion) {
		super(completion);
		this.source = source;
	}

	@Override
	public final Object invokeSuspend(Object value) {
		this.value = value;
		// The sign bit marks a resumption, so applyDeviceState continues from label instead of
		// allocating a new frame.
		this.label |= 0x80000000;
		return this.source.applyDeviceState(null, this);
	}
}
