/*
 * Runs one of several UI actions chosen by kind: calibration recovery, a script-loading WebView,
 * detaching a navigation listener, ending a ride or raising a confirmation flag, a download-state
 * check, or scheduling a reconnect coroutine. The constructors fill three untyped fields, and each
 * branch casts them to the types it needs. The constructor and the kind must therefore agree, or
 * invoke throws ClassCastException. Every branch returns Unit.INSTANCE unless it throws.
 */
package app.navigation2;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import app.download.Downloading;
import app.download.PackState;
import app.download.Paused;
import app.login.JsInjectingWebViewClient;
import app.ride5.RideDashboardViewModel;
import app.ride6.DelayedReconnectCoroutineKt;
import app.ride6.FreeRideSnapshot;
import app.ride6.FreeRideUiState;
import app.ride6.RideViewModel;
import app.ride6.RouteRidePreview;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.valvivio.novuto.ble.CalibratingActivity;
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryRecord;
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Job;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class CalibrationActionRunner implements Function0 {
    /**
     * Values 0, 1, 3, 4, 5 and 6 each have their own branch; any other value, 2 included, runs the
     * reconnect branch.
     */
    public final int kind;
    public final Object viewModel;
    public final Object context;
    public final Object callback;

    public CalibrationActionRunner(Object viewModel, Object context, Object callback, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Stores state in callback and flagState in context, not in argument order. This layout
     * matches kinds 4 and 6, which read callback as a State and set context as a MutableState.
     */
    public CalibrationActionRunner(MutableState state, ViewModel viewModel, MutableState flagState, int kind) {
        this.kind = kind;
        this.callback = state;
        this.viewModel = viewModel;
        this.context = flagState;
    }

    /**
     * Always builds kind 1. The script string is kept in viewModel and later handed to the WebView
     * client together with callback.
     */
    public CalibrationActionRunner(Context context, String script, Function0 callback) {
        this.kind = 1;
        this.context = context;
        this.viewModel = script;
        this.callback = callback;
    }

    public Object invoke() {
        switch (this.kind) {
            case 0: {
                // A null record makes kind 0 do nothing.
                CalibrationRecoveryRecord record = ((HomeCalibrationRecoveryUiState)((State)this.callback).getValue()).getRecord();
                if (record != null) {
                    CalibrationRecoveryType type = record.getType();
                    // Only POSTURE and INSTALLATION are handled. Any other type throws NoWhenBranchMatchedException.
                    switch (type) {
                        case POSTURE: {
                            MutableStateFlow stateFlow = ((RideViewModel)this.viewModel).getUiState();
                            // Each attempt copies from the value just read, so a write made by
                            // another thread between attempts is kept rather than overwritten.
                            Object value;
                            // Retry until the state update is applied atomically.
                            while (!stateFlow.compareAndSet(value = stateFlow.getValue(), FreeRideUiState.copy((FreeRideUiState)value, null, null, false, null, false, false, false, 0, 0, false, false, false, true, false, false, false, false, false, false, false, true, null, false, 7316989))) {
                            }
                            break;
                        }
                        case INSTALLATION: {
                            Context context = (Context)this.context;
                            Intent intent = new Intent(context, CalibratingActivity.class);
                            Integer vehicleType = record.getVehicleType();
                            // A record without a vehicle type sends 0 as calibration_vehicle_type.
                            context.startActivity(intent.putExtra("calibration_vehicle_type", vehicleType != null ? vehicleType.intValue() : 0));
                            break;
                        }
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                // The view is built on the application context, not the given one. This object
                // keeps no reference to the view; only the client created below holds it.
                WebView view = new WebView(((Context)this.context).getApplicationContext());
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setDomStorageEnabled(true);
                view.setWebViewClient(new JsInjectingWebViewClient((String)this.viewModel, (Function0)this.callback, view));
                // The page itself is empty HTML under the appassets base URL; anything further
                // depends on the client set above.
                view.loadDataWithBaseURL("https://appassets.androidplatform.net/", "", "text/html", "utf-8", null);
                return Unit.INSTANCE;
            }
            case 3: {
                AMapNavi navi = (AMapNavi)this.viewModel;
                AMapNaviListener listener = (AMapNaviListener)this.context;
                try {
                    navi.removeAMapNaviListener(listener);
                } catch (Exception e) {
                    // Failures while detaching the listener are ignored.
                }
                return Unit.INSTANCE;
            }
            case 4: {
                // Below 500 this branch only raises the flag in context. For example, 499 sets the
                // flag to TRUE, while 500 or more calls finishRide(true) directly.
                if (((FreeRideSnapshot)((State)this.callback).getValue()).distanceMeters < 500) {
                    ((MutableState)this.context).setValue(Boolean.TRUE);
                } else {
                    ((RideDashboardViewModel)this.viewModel).finishRide(true);
                }
                return Unit.INSTANCE;
            }
            case 5: {
                PackState packState = (PackState)this.viewModel;
                // Here viewModel holds a PackState. While it is Downloading or Paused, the
                // Function0 in context runs; any other state sets the flag in callback to TRUE.
                if (!(packState instanceof Downloading) && !(packState instanceof Paused)) {
                    ((MutableState)this.callback).setValue(Boolean.TRUE);
                } else {
                    ((Function0)this.context).invoke();
                }
                return Unit.INSTANCE;
            }
            case 6: {
                // Uses the same 500 threshold as kind 4, but reads it from the stats of a
                // FreeRideUiState and ends with stopRide(true).
                if (((FreeRideUiState)((State)this.callback).getValue()).getStats().distanceMeters < 500) {
                    ((MutableState)this.context).setValue(Boolean.TRUE);
                } else {
                    ((RideViewModel)this.viewModel).stopRide(true);
                }
                return Unit.INSTANCE;
            }
            default: {
                // For this branch, context must be a RouteRidePreview and callback a String; both
                // are passed on to the coroutine.
                RideViewModel rideViewModel = (RideViewModel)this.viewModel;
                Job pendingJob = rideViewModel.pendingJob;
                // The previous job is cancelled before the field is overwritten. After the
                // overwrite, this object holds no reference to it.
                if (pendingJob != null) {
                    pendingJob.cancel(null);
                }
                // The job runs in the view model's viewModelScope, so it ends with that scope. It
                // is kept in pendingJob so the next call can cancel it.
                rideViewModel.pendingJob = BuildersKt.launch(ViewModelKt.getViewModelScope(rideViewModel), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (scope, continuation) -> DelayedReconnectCoroutineKt.DelayedReconnectCoroutine(rideViewModel, (RouteRidePreview)this.context, (String)this.callback, (kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation)continuation));
                return Unit.INSTANCE;
            }
        }
    }
}
