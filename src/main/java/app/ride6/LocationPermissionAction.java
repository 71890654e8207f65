/*
 * Click handler that decides how to proceed with location. It reads a granted flag through
 * RideScreenKt.isDismissed on permissionGranted and checks whether location services are on, then
 * picks NEED_PERMISSION, NEED_SERVICE or READY in that priority. It acts on the chosen gate's
 * ordinal: it resumes the controller, raises pendingFlag and requests permissions, or opens
 * location settings with a setter for serviceDialogFlag.
 */
package app.ride6;

import android.content.Context;
import app.imagepicker.StateSetter;
import androidx.activity.result.ActivityResultLauncher;
import kotlin.jvm.functions.Function0;
import kotlin.NoWhenBranchMatchedException;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;

public final class LocationPermissionAction implements Function0 {
	public final Context context;
	public final ActivityResultLauncher permissionLauncher;
	public final RideViewModel controller;
	public final MutableState permissionGranted;
	public final MutableState pendingFlag;
	public final MutableState serviceDialogFlag;

	public LocationPermissionAction(Context context,
			ActivityResultLauncher locationPermissionLauncher,
			RideViewModel controller,
			MutableState permissionGranted,
			MutableState showPermissionDialog,
			MutableState showServiceDialog) {
		this.context = context;
		this.permissionLauncher = locationPermissionLauncher;
		this.controller = controller;
		this.permissionGranted = permissionGranted;
		this.pendingFlag = showPermissionDialog;
		this.serviceDialogFlag = showServiceDialog;
	}

	public final Object invoke() {
		boolean granted = RideScreenKt.isDismissed(this.permissionGranted);
		boolean enabled = RideScreenKt.isLocationEnabled(this.context);
		LocationGate gate;
		// Permission is checked before the service, so a missing permission wins even when
		// services are also off.
		if(!granted) {
			gate = LocationGate.NEED_PERMISSION;
		}
		else if(!enabled) {
			gate = LocationGate.NEED_SERVICE;
		}
		else {
			gate = LocationGate.READY;
		}

		switch(gate.ordinal()) {
			case 0:
				this.controller.resumeAfterLocation();
				break;
			case 1:
				MutableState state = this.pendingFlag;
				Boolean value = true;
				state.setValue(value);
				String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
				// Fine and coarse location are requested in one launch. The outcome arrives
				// through the launcher's registered callback, not as a return value here.
				this.permissionLauncher.launch(permissions);
				break;
			case 2:
				StateSetter showDialog = new StateSetter(this.serviceDialogFlag, 15);
				RideScreenKt.openLocationSettings(this.context, showDialog);
				break;
			default:
				throw new NoWhenBranchMatchedException();
		}

		return Unit.INSTANCE;
	}
}
