/*
 * Suspend block that finishes a pending location step. It acts only when enabledState is true and
 * RideScreenKt.isDismissed reports permissionGranted. It then clears enabledState and either opens
 * location settings with a StateSetter built from locationPending and 19, or calls
 * controller.resumeAfterLocation when location is already enabled. The body runs to completion
 * without suspending and returns Unit.
 */
package app.ride6;

import android.content.Context;
import app.imagepicker.StateSetter;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.MutableState;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class LocationPermissionCheck extends SuspendLambda implements Function2<Object, Object, Object> {
	public final Context context;
	public final MutableState enabledState;
	public final RideViewModel controller;
	public final MutableState permissionGranted;
	public final MutableState locationPending;

	public LocationPermissionCheck(Context context,
			RideViewModel controller,
			MutableState enabledState,
			MutableState permissionGranted,
			MutableState locationPending,
			Continuation continuation) {
		super(2, continuation);
		this.context = context;
		this.controller = controller;
		this.enabledState = enabledState;
		this.permissionGranted = permissionGranted;
		this.locationPending = locationPending;
	}

	/**
	 * create copies every captured field into a fresh instance bound to the given continuation;
	 * the scope argument is not kept.
	 */
	@Override
	public Continuation create(Object blob, Continuation continuation) {
		MutableState granted = this.permissionGranted;
		MutableState pending = this.locationPending;
		return new LocationPermissionCheck(this.context,
				this.controller,
				this.enabledState,
				granted,
				pending,
				continuation);
	}

	@Override
	public Object invoke(Object scope, Object continuation) {
		// Each invocation builds a new instance through create and runs its body at once, with
		// Unit as the incoming result.
		return ((LocationPermissionCheck) this.create((CoroutineScope) scope,
				(Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public Object invokeSuspend(Object $result) {
		CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
		kotlin.ResultKt.throwOnFailure($result);
		int sideId = RideScreenKt.ZeroIndex;
		if((Boolean)this.enabledState.getValue() && RideScreenKt.isDismissed(this.permissionGranted)) {
			// enabledState is cleared before acting, so a later run with the same state does
			// nothing until the flag is set true again.
			this.enabledState.setValue(Boolean.FALSE);
			if(!RideScreenKt.isLocationEnabled(this.context)) {
				Context ctx = this.context;
				StateSetter locationState = new StateSetter(this.locationPending, 19);
				RideScreenKt.openLocationSettings(ctx, locationState);
			}
			else {
				this.controller.resumeAfterLocation();
			}
		}

		return Unit.INSTANCE;
	}
}
