/*
 * Decides, once per launch, which step of the location flow comes next: permission first, then
 * whether location service is on, otherwise ready. The outcome becomes a LocationGate constant,
 * and its ordinal selects one of three actions. These are telling the view model it is ready,
 * raising the onOpenSettings flag, or opening the location settings with a StateSetter built on
 * readyState. When requireCheck is false the body does nothing.
 */
package app.ride6;

import android.content.Context;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import app.imagepicker.StateSetter;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.MutableState;
import kotlinx.coroutines.CoroutineScope;

public final class PermissionCheckCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final boolean requireCheck;
  public final Context context;
  public final RideViewModel viewModel;
  public final MutableState permissionState;
  public final MutableState onOpenSettings;
  public final MutableState readyState;

  public PermissionCheckCoroutine(boolean requireCheck, Context context, RideViewModel viewModel, MutableState permissionState, MutableState onOpenSettings, MutableState readyState, Continuation completion) {
    super(2, completion);
    this.requireCheck = requireCheck;
    this.context = context;
    this.viewModel = viewModel;
    this.permissionState = permissionState;
    this.onOpenSettings = onOpenSettings;
    this.readyState = readyState;
  }

  @Override
  public final Continuation create(Object arg5, Continuation arg6) {
    return (Continuation)new PermissionCheckCoroutine(this.requireCheck, this.context, this.viewModel, this.permissionState, this.onOpenSettings, this.readyState, arg6);
  }

  /**
   * Unlike the sibling coroutines in this package, it returns the body's result rather than a
   * separate Unit. The body itself always returns Unit or throws.
   */
  @Override
  public final Object invoke(Object arg3, Object arg4) {
    PermissionCheckCoroutine coroutine = (PermissionCheckCoroutine)this.create((CoroutineScope)arg3, (Continuation)arg4);
    Unit unit = Unit.INSTANCE;
    return coroutine.invokeSuspend(unit);
  }

  @Override
  public final Object invokeSuspend(Object arg7) {
    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
    kotlin.ResultKt.throwOnFailure(arg7);
    Unit unit = Unit.INSTANCE;
    if (!this.requireCheck) {
      return unit;
    }

    // Permission is checked ahead of the service. If permissionOk is false, the gate is
    // NEED_PERMISSION even when location is off. NEED_SERVICE is chosen only when permission is
    // fine but location is disabled.
    boolean permissionOk = RideScreenKt.isDismissed(this.permissionState);
    Context appContext = this.context;
    boolean locationEnabled = RideScreenKt.isLocationEnabled(appContext);
    // The cases are keyed on the ordinal of the chosen constant in LocationGate's declaration, not
    // on its name, so reordering that enum changes which action each gate triggers.
    switch ((!permissionOk ? LocationGate.NEED_PERMISSION : !locationEnabled ? LocationGate.NEED_SERVICE : LocationGate.READY).ordinal()) {
      case 0: {
        this.viewModel.onReady();
        return unit;
      }
      case 1: {
        this.onOpenSettings.setValue(Boolean.TRUE);
        return unit;
      }
      case 2: {
        RideScreenKt.openLocationSettings(appContext, new StateSetter(this.readyState, 17));
        return unit;
      }
      default: {
        // Reached only for an ordinal other than 0, 1 or 2.
        throw new kotlin.NoWhenBranchMatchedException();
      }
    }
  }
}
