/*
 * One-shot coroutine body that writes a new RidingDashboardState into the view model's state flow
 * when the posture calibration guide is flagged as required. invoke builds a fresh instance via
 * create and runs invokeSuspend once with Unit, which never suspends. The flag is checked twice,
 * first on the Compose state and then on the flow, and the write happens only when both report it.
 */
package app.download;

import androidx.compose.runtime.State;

import androidx.compose.runtime.MutableState;

import app.ride5.RideDashboardViewModel;

import app.ride5.RidingDashboardState;

import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ReleaseCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final State uiState;
    public final RideDashboardViewModel viewModel;

    public ReleaseCoroutine(RideDashboardViewModel viewModel, MutableState state,
                            Continuation completion) {
        super(2, completion);
        this.uiState = state;
        this.viewModel = viewModel;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        MutableState state = (MutableState)this.uiState;
        return new ReleaseCoroutine(this.viewModel, state, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj1) {
        ReleaseCoroutine coroutine =
                (ReleaseCoroutine)this.create(((CoroutineScope)obj), ((Continuation)obj1));
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        if(((RidingDashboardState)this.uiState.getValue()).getPostureCalibrationGuideRequired()) {
            MutableStateFlow mutableStateFlow = this.viewModel.mutableState;
            // This second check reads the flow itself, whose value can differ from the Compose
            // state; if the flow reports false, nothing is written.
            if(((RidingDashboardState)mutableStateFlow.getValue()).getPostureCalibrationGuideRequired()) {
                // Each pass rereads the current value and rebuilds the copy from it, so fields
                // changed by another writer are kept. The loop does not check the flag again
                // between passes.
                Object value;
                // retry the compare-and-set until no concurrent update got in between
                while(!mutableStateFlow.compareAndSet(value = mutableStateFlow.getValue(), RidingDashboardState.copy(
                        ((RidingDashboardState)value), 0.0f, false, 0.0f, null, null, 0.0f, null, null, 0, null,
                        null, false, false, false, false, false, false, false, false, false, true, false, 0, 0, false,
                        null, null, null, null, null, -138412033))) {}
            }
        }
        return Unit.INSTANCE;
    }
}
