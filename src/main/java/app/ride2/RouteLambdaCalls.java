package app.ride2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.hilt.navigation.compose.HiltViewModelKt;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.compose.ViewModelKt;
import app.bridge3.AppTab;
import app.dialog.BleDialogScreensKtKt;
import app.navigation2.HomeBottomBarKt;
import app.ride6.RideScreenKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.StateFlow;

/**
 * RouteLambda's composable calls, which pass the composer and changed flags explicitly as its
 * lowered code does: Kotlin source cannot call a composable that way, Java can.
 */
public final class RouteLambdaCalls {
    private RouteLambdaCalls() {
    }

    public static String stringResource(int id, Composer composer) {
        return StringResources_androidKt.stringResource(id, composer, 0);
    }

    public static <T> State<T> collectAsState(StateFlow<? extends T> flow, Composer composer) {
        return SnapshotStateKt.collectAsState(flow, null, composer, 0, 1);
    }

    /** hiltViewModel(owner)'s factory step. */
    public static ViewModelProvider.Factory createHiltViewModelFactory(ViewModelStoreOwner owner, Composer composer) {
        return HiltViewModelKt.createHiltViewModelFactory(owner, composer, 0);
    }

    /** hiltViewModel(owner)'s view model step: viewModel(modelClass, owner, factory, extras). */
    public static <VM extends ViewModel> VM viewModel(Class<VM> modelClass, ViewModelStoreOwner owner, ViewModelProvider.Factory factory, CreationExtras extras, Composer composer) {
        return ViewModelKt.viewModel(modelClass, owner, null, factory, extras, composer, 0, 0);
    }

    /** The shell's tab bar (kind 1). */
    public static void NoticeDialog(AppTab selectedTab, Function1 onSelect, Function0 onRide, Modifier modifier, Composer composer, int changed) {
        HomeBottomBarKt.HomeTabBar(selectedTab, onSelect, onRide, modifier, composer, changed);
    }

    /** CalibratingActivity's reconnect sheet (kind 2). */
    public static void ReconnectSheet(BleReconnectOverlayState state, Function0 onClose, Function1 onOpenDeviceDetail, Function0 onRetry, Composer composer, int changed, int defaults) {
        BleDialogScreensKtKt.BleReconnectDialog(state, onClose, onOpenDeviceDetail, onRetry, composer, changed, defaults);
    }

    /** The ride/data mode chips' row and chips (kind 4). */
    public static void ModeChipRow(Modifier modifier, Alignment.Vertical verticalAlignment, Function2 content, Composer composer, int changed) {
        RouteLambdaPartsKt.ModeChipRowLayout(modifier, verticalAlignment, content, composer, changed);
    }

    public static void ToggleChip(String label, boolean enabled, Function0 onSelect, Composer composer, int changed) {
        RideScreenKt.ToggleChip(label, enabled, onSelect, composer, changed);
    }
}
