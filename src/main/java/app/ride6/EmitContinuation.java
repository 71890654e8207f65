/*
 * Resumption frame for FlowEmitter.emit. invokeSuspend saves the resumed value, sets the sign bit
 * of label to mark a resumption, and re-enters emit with a null value and this frame.
 */
package app.ride6;

import app.ride.ui.FlowEmitter;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EmitContinuation extends ContinuationImpl {
	public Object value;
	public int label;
	public final FlowEmitter collector;

	public EmitContinuation(FlowEmitter collector, Continuation completion) {
		super(completion);
		this.collector = collector;
	}

	@Override
	public final Object invokeSuspend(Object value) {
		this.value = value;
		this.label |= 0x80000000;
		return this.collector.emit(null, this);
	}
}
