/*
 * One-shot coroutine body that runs when posture calibration reports completion. It resets the
 * calibration and writes a new RidingDashboardState into the ride view model's flow. If the ride
 * is paused and hasGps is false, it also launches a ResumeAction. invoke creates a fresh instance
 * through create and runs invokeSuspend once with Unit, which never suspends. If completion is
 * false, nothing changes.
 */
package app.download;

import androidx.compose.runtime.State;

import androidx.compose.runtime.MutableState;

import androidx.lifecycle.ViewModelKt;

import app.ride5.ResumeAction;

import app.ride5.RideDashboardViewModel;

import app.ride5.RidingDashboardState;

import posture.calibration.CalibrationViewModel;

import posture.calibration.PostureCalibrationUiState;

import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class SyncCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final State uiState;
    public final CalibrationViewModel calibrationViewModel;
    public final RideDashboardViewModel viewModel;

    public SyncCoroutine(CalibrationViewModel calibrationViewModel, RideDashboardViewModel viewModel,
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
        return new SyncCoroutine(calibrationViewModel, this.viewModel, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        SyncCoroutine coroutine =
                (SyncCoroutine)this.create(((CoroutineScope)obj), ((Continuation)obj1));
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        // The value is cast to PostureCalibrationUiState, so another type throws
        // ClassCastException before any change is made.
        if(((PostureCalibrationUiState)this.uiState.getValue()).getCompleted()) {
            // resetCalibration runs first and returns before the dashboard flow is written; these
            // two steps always happen in that order.
            this.calibrationViewModel.resetCalibration();

            RideDashboardViewModel rideDashboardViewModel = this.viewModel;

            MutableStateFlow mutableStateFlow = rideDashboardViewModel.mutableState;
            // Each pass rereads the value and builds the copy from it, so fields written at the
            // same time by others survive the update.
            Object value;
            // retry the compare-and-set until no concurrent update got in between
            while(!mutableStateFlow.compareAndSet(value = mutableStateFlow.getValue(), RidingDashboardState.copy(
                    ((RidingDashboardState)value), 0.0f,
                    false, 0.0f, null, null, 0.0f, null, null, 0, null, null,
                    false, false, false, false, false, false, false, false, false, false,
                    true, 0, 0, false, null, null, null,
                    null, null, -14680065))) {}

            // launch the resume action only once
            if(rideDashboardViewModel.ridePaused && !rideDashboardViewModel.hasGps) {
                // hasGps is set before the launch, so a later run that sees it true skips the
                // launch. If hasGps is set back to false elsewhere, another launch can happen.
                rideDashboardViewModel.hasGps = true;
                // The job is tied to the view model's scope, so it is cancelled when that view
                // model is cleared. CoroutineStart.DEFAULT schedules it at once, and this method
                // does not wait for it.
                BuildersKt.launch(ViewModelKt.getViewModelScope(rideDashboardViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new ResumeAction(rideDashboardViewModel));
            }
        }
        return Unit.INSTANCE;
    }
}
