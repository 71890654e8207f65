/*
 * Suspend block that acts on the first launch where startX and endX both lie past edgeX. It docks
 * a control to DockSide.Right, seeds swipeOffset with MathUtils.clampRange(startX − edgeX − width,
 * width), and seeds dockOffset with MathUtils.computeOffset of 72% of endX minus half of edgeX,
 * threshold and a clamped end offset. It then marks done. It never suspends and returns Unit.
 */
package app.ride6;

import app.camera.state.MathUtils;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SwipeDockSuspend extends SuspendLambda implements Function2<Object, Object, Object> {
	public final float startX;
	public final float edgeX;
	public final float endX;
	public final float width;
	public final float threshold;
	public final MutableState done;
	public final MutableState dockSide;
	public final MutableFloatState swipeOffset;
	public final MutableFloatState dockOffset;

	public SwipeDockSuspend(float startX, float edgeX, float endX,
	                 float width, float threshold,
	                 MutableState done,
	                 MutableState dockSide,
	                 MutableFloatState swipeOffset,
	                 MutableFloatState dockOffset,
	                 Continuation continuation) {
		super(2, continuation);
		this.startX = startX;
		this.edgeX = edgeX;
		this.endX = endX;
		this.width = width;
		this.threshold = threshold;
		this.done = done;
		this.dockSide = dockSide;
		this.swipeOffset = swipeOffset;
		this.dockOffset = dockOffset;
	}

	@Override
	public Continuation create(Object blob, Continuation continuation) {
		MutableFloatState streamSwipeOffset = this.swipeOffset;
		MutableFloatState streamDockOffset = this.dockOffset;
		return new SwipeDockSuspend(this.startX,
				this.edgeX,
				this.endX,
				this.width,
				this.threshold,
				this.done,
				this.dockSide,
				streamSwipeOffset,
				streamDockOffset,
				continuation);
	}

	@Override
	public Object invoke(Object scope, Object continuation) {
		// invoke always builds a fresh instance and returns Unit itself. Because the body never
		// suspends, invokeSuspend's result is Unit in any case.
		SwipeDockSuspend lambda = (SwipeDockSuspend) this.create((CoroutineScope) scope,
				(Continuation) continuation);
		Unit unit = Unit.INSTANCE;
		lambda.invokeSuspend(unit);
		return unit;
	}

	@Override
	public Object invokeSuspend(Object $result) {
		CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
		kotlin.ResultKt.throwOnFailure($result);
		// Dock the control to the right side once, when the layout sizes are known
		if(!(Boolean)this.done.getValue() && this.startX > this.edgeX && this.endX > this.edgeX) {
			float startOffset = MathUtils.clampRange(this.startX - this.edgeX - this.width, this.width);
			float endOffset = MathUtils.clampRange(this.endX - this.edgeX - this.width, this.threshold);
			DockSide side = DockSide.Right;
			// Example: endX 1000 and edgeX 100 give 1000 × 0.72 − 50 = 670 as the first
			// computeOffset argument. startX 800 with width 200 gives 500 for clampRange.
			float dockSnap = MathUtils.computeOffset(this.endX * 0.72F - this.edgeX / 2.0F, this.threshold, endOffset);
			this.dockSide.setValue(side);
			this.swipeOffset.setFloatValue(startOffset);
			this.dockOffset.setFloatValue(dockSnap);
			// done is written last, after dockSide and both offsets, so by the time it reads true
			// the other three already hold their docked values.
			this.done.setValue(Boolean.TRUE);
		}

		return Unit.INSTANCE;
	}
}
