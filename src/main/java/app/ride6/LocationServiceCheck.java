/*
 * Suspend block that starts a ride once location is usable. It acts only when enabledState is true
 * and RideScreenKt.isDismissed reports permissionGranted. It sets enabledState to false, then
 * opens location settings with a StateSetter built from locationPending and 18 when location is
 * off, or calls StartRideActionKt.beginRide on the controller when it is on. There is no
 * suspension point, and it returns Unit.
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

public final class LocationServiceCheck extends SuspendLambda implements Function2<Object, Object, Object> {
	public final Context context;
	public final MutableState enabledState;
	public final RideViewModel controller;
	public final MutableState permissionGranted;
	public final MutableState locationPending;

	public LocationServiceCheck(Context context,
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
	 * Returns a new instance carrying the same context, controller and states, bound to
	 * continuation; the scope passed in is discarded.
	 */
	@Override
	public Continuation create(Object blob, Continuation continuation) {
		MutableState granted = this.permissionGranted;
		MutableState pending = this.locationPending;
		return new LocationServiceCheck(this.context,
				this.controller,
				this.enabledState,
				granted,
				pending,
				continuation);
	}

	@Override
	public Object invoke(Object scope, Object continuation) {
		// A fresh instance is made on every call, so each launch re-reads all three states.
		return ((LocationServiceCheck) this.create((CoroutineScope) scope,
				(Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public Object invokeSuspend(Object $result) {
		CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
		kotlin.ResultKt.throwOnFailure($result);
		int sideId = RideScreenKt.ZeroIndex;
		if((Boolean)this.enabledState.getValue() && RideScreenKt.isDismissed(this.permissionGranted)) {
			// enabledState is reset first, so beginRide or the settings screen fires at most once
			// each time the flag is raised.
			this.enabledState.setValue(Boolean.FALSE);
			if(!RideScreenKt.isLocationEnabled(this.context)) {
				Context ctx = this.context;
				StateSetter locationState = new StateSetter(this.locationPending, 18);
				RideScreenKt.openLocationSettings(ctx, locationState);
			}
			else {
				StartRideActionKt.beginRide(this.controller);
			}
		}

		return Unit.INSTANCE;
	}
}
