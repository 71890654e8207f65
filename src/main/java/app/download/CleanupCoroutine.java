/*
 * One-shot coroutine body that reacts to a calibration timeout. When the posture calibration state
 * says it timed out, it dismisses the calibration, refreshes the ride dashboard view model and
 * starts the ride again. invoke creates a fresh instance through create and runs invokeSuspend
 * once with Unit, which never suspends. When the flag is false, nothing is called.
 */
package app.download;

import androidx.compose.runtime.State;

import androidx.compose.runtime.MutableState;

import app.ride5.RideDashboardViewModel;

import posture.calibration.CalibrationViewModel;

import posture.calibration.PostureCalibrationUiState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class CleanupCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final State uiState;
    public final CalibrationViewModel calibrationViewModel;
    public final RideDashboardViewModel viewModel;

    public CleanupCoroutine(CalibrationViewModel calibrationViewModel, RideDashboardViewModel viewModel,
                            MutableState state, Continuation completion) {
        super(2, completion);
        this.uiState = state;
        this.calibrationViewModel = calibrationViewModel;
        this.viewModel = viewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        CalibrationViewModel calibrationViewModel = this.calibrationViewModel;
        MutableState state = (MutableState)this.uiState;
        return new CleanupCoroutine(calibrationViewModel, this.viewModel, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        CleanupCoroutine coroutine =
                (CleanupCoroutine)this.create(((CoroutineScope)obj), ((Continuation)obj1));
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // The state is read once per run. Its value is cast to PostureCalibrationUiState, so a
        // state holding another type throws ClassCastException.
        if(((PostureCalibrationUiState)this.uiState.getValue()).getTimedOut()) {
            this.calibrationViewModel.dismissCalibration();

            RideDashboardViewModel rideDashboardViewModel = this.viewModel;
            rideDashboardViewModel.refresh();
            // ridePaused is read after refresh returns, so startRide gets whatever value refresh
            // left there.
            rideDashboardViewModel.startRide(true,rideDashboardViewModel.ridePaused);

            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }
}
