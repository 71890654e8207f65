/*
 * One-shot coroutine body that starts posture calibration on the calibration view model when the
 * riding dashboard state says calibration is required. invoke creates a fresh instance via create
 * and runs invokeSuspend once with Unit, without suspending. When the flag is false the body does
 * nothing, and the flag is read once per run.
 */
package app.download;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import androidx.compose.runtime.State;

import androidx.compose.runtime.MutableState;

import app.ride5.RidingDashboardState;

import posture.calibration.CalibrationViewModel;

public final class FlagCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final State uiState;
    public final CalibrationViewModel calibrationViewModel;

    /**
     * The state must be a MutableState because create casts the stored field back to it.
     */
    public FlagCoroutine(CalibrationViewModel calibrationViewModel, MutableState state,
                         Continuation completion) {
        super(2, completion);
        this.uiState = state;
        this.calibrationViewModel = calibrationViewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        MutableState state = (MutableState)this.uiState;
        return new FlagCoroutine(this.calibrationViewModel, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        FlagCoroutine coroutine =
                (FlagCoroutine)this.create(((CoroutineScope)obj), ((Continuation)obj1));
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object coroutineSingletons = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resume result is rethrown here, so startPostureCalibration is never reached.
        ResultKt.throwOnFailure(result);
        // The value is cast to RidingDashboardState, so a state of any other type throws
        // ClassCastException before the view model is touched.
        if (((RidingDashboardState)this.uiState.getValue()).getPostureCalibrationRequired()) {
            this.calibrationViewModel.startPostureCalibration();
        }
        return Unit.INSTANCE;
    }
}
