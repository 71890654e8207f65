/*
 * Packs six unrelated two-argument callbacks into one callable, picked by the constructor's kind.
 * Kind 0 logs ride-finish upload progress, 1 composes a notice dialog from a Hilt-built view
 * model, 2 composes a calibrating activity's reconnect sheet, 3 emits an event into a WebView
 * through the bridge, 4 lays out a two-chip mode row, and any other value adds a drag offset to
 * two float holders. Target and extra hold the captured objects each branch casts to its own
 * types, and p1 and p2 are the call's arguments. A mismatched type for the chosen kind throws
 * ClassCastException.
 */
package app.ride2

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bridge3.MainShellState as NoticeUiState
import app.bridge3.MainViewModel as NoticeViewModel
import app.bridge3.RouteCallbackFactory as ChoiceAction
import app.calibration.ActivityCallbackLambda as BoundCallback
import app.ride.DeferredActionInvoker as NavAction
import app.ride2.BleReconnectOverlayState as ReconnectSheetState
import app.ride2.RouteLambdaCalls.ModeChipRow
import app.ride2.RouteLambdaCalls.NoticeDialog
import app.ride2.RouteLambdaCalls.ReconnectSheet
import app.ride2.RouteLambdaCalls.ToggleChip
import app.ride2.RouteLambdaCalls.collectAsState
import app.ride2.RouteLambdaCalls.createHiltViewModelFactory
import app.ride2.RouteLambdaCalls.stringResource
import app.ride2.RouteLambdaCalls.viewModel
import app.route.DispatchFunction
import app.ride6.SwipeAxis
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.core.bridge.WebBridge
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxEntity
import kotlin.jvm.internal.Ref
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class RouteLambda(
    private val kind: Int,
    private val target: Any?,
    private val extra: Any?,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind == 0) {
            // Both numbers only go into the log as p1/p2: values 3 and 10 print chunk=3/10.
            // Nothing is computed from them.
            val chunkSize = p1 as Int
            val totalChunks = p2 as Int
            val logger = (target as RideFinishSyncer).logger
            val outboxEntity = extra as RideFinishOutboxEntity
            logger.log(
                "停止骑行同步 | 批量上传进度 | " +
                    "rideId=${outboxEntity.businessId} | chunk=$chunkSize/$totalChunks",
            )
        } else if (kind == 1) {
            val composer = p1 as Composer
            // When the low two bits of p2 equal 2 and composer.skipping is true, only composer.skipToGroupEnd() runs
            // and no dialog is built.
            if (((p2 as Int) and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // Group balance: the non-null path leaves the group opened first open until the
                // last endReplaceGroup, and the null path opens an empty group so that same
                // endReplaceGroup has one to close.
                val backStackEntry = target as NavBackStackEntry?
                if (backStackEntry != null) {
                    composer.startReplaceGroup(7976494)
                    composer.startReplaceGroup(1890788296)
                    val factory = createHiltViewModelFactory(backStackEntry, composer)
                    composer.startReplaceGroup(1729797275)
                    // The back-stack entry is the view model owner, so recompositions of this
                    // destination get the same NoticeViewModel, created through the Hilt factory
                    // the first time.
                    val viewModelInstance = viewModel(
                        NoticeViewModel::class.java,
                        backStackEntry,
                        factory,
                        backStackEntry.defaultViewModelCreationExtras,
                        composer,
                    )
                    composer.endReplaceGroup()
                    composer.endReplaceGroup()
                    val viewModel = viewModelInstance as NoticeViewModel
                    val uiState = collectAsState(viewModel.tabState, composer)
                    // The dialog is composed only while tabBarVisible is true; otherwise an empty
                    // group is emitted in its place.
                    if ((uiState.value as NoticeUiState).tabBarVisible) {
                        composer.startReplaceGroup(8223037)
                        val notice = (uiState.value as NoticeUiState).selectedTab
                        composer.startReplaceGroup(5004770)
                        val viewModelChanged = composer.changed(viewModel)
                        var onAction = composer.rememberedValue()
                        val empty = Composer.Empty
                        // The action callback is rebuilt only when the view model instance changed
                        // or the slot is still Composer.Empty. Each recomposition therefore passes
                        // the same callback object to NoticeDialog.
                        if (viewModelChanged || onAction === empty) {
                            onAction = DispatchFunction(viewModel, 3)
                            composer.updateRememberedValue(onAction)
                        }
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(5004770)
                        val navController = extra as NavHostController
                        val navControllerChanged = composer.changed(navController)
                        var onDismiss = composer.rememberedValue()
                        // Same caching as the action callback, keyed on the navigation controller,
                        // so a new controller gets a fresh dismiss callback.
                        if (navControllerChanged || onDismiss === empty) {
                            onDismiss = NavAction(navController, 6)
                            composer.updateRememberedValue(onDismiss)
                        }
                        composer.endReplaceGroup()
                        @Suppress("UNCHECKED_CAST")
                        NoticeDialog(
                            notice,
                            onAction as (Any?) -> Unit,
                            onDismiss as () -> Unit,
                            null,
                            composer,
                            0,
                        )
                    } else {
                        composer.startReplaceGroup(4547026)
                    }
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(4547026)
                }
                composer.endReplaceGroup()
            }
        } else if (kind == 2) {
            val composer = p1 as Composer
            val changed = p2 as Int
            if ((changed and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // The sheet state is read from extra's State on every invocation, so each
                // recomposition draws the current overlay state.
                val sheetState = (extra as State<*>).value as ReconnectSheetState
                composer.startReplaceGroup(5004770)
                val activity = target as CalibratingActivity
                val activityChanged = composer.changed(activity)
                var onAbandon = composer.rememberedValue()
                val empty = Composer.Empty
                // A bound method reference makes a new object each time it is evaluated; caching
                // it keeps one instance until the activity changes.
                if (activityChanged || onAbandon === empty) {
                    val abandonReference = activity::abandonInstallationCalibrationFromReconnectSheet
                    composer.updateRememberedValue(abandonReference)
                    onAbandon = abandonReference
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                // Each remembered slot sits in its own group and needs its own changed check, even
                // though both slots are keyed on the same activity.
                val activityChangedAgain = composer.changed(activity)
                var onSheetResult = composer.rememberedValue()
                if (activityChangedAgain || onSheetResult === empty) {
                    onSheetResult = BoundCallback(activity, 6)
                    composer.updateRememberedValue(onSheetResult)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                ReconnectSheet(
                    sheetState,
                    onAbandon as () -> Unit,
                    onSheetResult as (Any?) -> Unit,
                    null,
                    composer,
                    0,
                    8,
                )
            }
        } else if (kind == 3) {
            // Emit JS event: window.NovutoBridge.__emit(event, payload)
            val event = p1 as String
            val payloadJs = p2 as String
            // The event name is JSON-encoded into a quoted JS string literal, so a name such as
            // ride"end becomes "ride\"end". The payload is inserted unescaped and must already be
            // a valid JS expression.
            val eventJs = Json.encodeToString(String.serializer(), event)
            // The leading window.NovutoBridge check turns the call into a no-op when the page has
            // not defined the bridge object.
            val js = "window.NovutoBridge && window.NovutoBridge.__emit($eventJs, $payloadJs)"
            val bridge = target as WebBridge
            // WebView script calls must happen on the UI thread. On the main looper the script
            // runs at once; otherwise it is posted to the Handler held in extra. A null or cleared
            // webViewRef drops the event silently.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bridge.webViewRef?.get()?.evaluateJavascript(js, null)
            } else {
                val handler = extra as Handler
                // The weak reference is read again when the posted block runs, so a WebView
                // released in the meantime is skipped.
                handler.post { bridge.webViewRef?.get()?.evaluateJavascript(js, null) }
            }
        } else if (kind == 4) {
            val composer = p1 as Composer
            if (((p2 as Int) and 3) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                val modifier = Modifier.padding(3.dp)
                val verticalAlignment = Alignment.CenterVertically
                // The row is ModeChipRow (Row's inline layout); the two chips below are its
                // content, emitted on the same composer.
                ModeChipRow(modifier, verticalAlignment, { _: Composer, _: Int ->
                val rideLabel = stringResource(2131689824, composer)
                val axis = target as SwipeAxis
                // A chip shows as active only when the axis equals its own value, RIDE here and
                // DATA below.
                val isRideActive = axis == SwipeAxis.RIDE
                composer.startReplaceGroup(5004770)
                val onSelect = extra as Function1<*, *>
                // changedInstance compares onSelect by identity, so the click callback is rebuilt
                // only when a different function object is passed in.
                val onSelectChanged = composer.changedInstance(onSelect)
                var onRideClick = composer.rememberedValue()
                val empty = Composer.Empty
                if (onSelectChanged || onRideClick === empty) {
                    onRideClick = ChoiceAction(4, onSelect)
                    composer.updateRememberedValue(onRideClick)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                ToggleChip(rideLabel, isRideActive, onRideClick as () -> Unit, composer, 0)
                val dataLabel = stringResource(2131689823, composer)
                val isDataActive = axis == SwipeAxis.DATA
                composer.startReplaceGroup(5004770)
                // The second chip keeps its own remembered slot, so it repeats the identity check
                // on the same onSelect.
                val onSelectChangedAgain = composer.changedInstance(onSelect)
                var onDataClick = composer.rememberedValue()
                if (onSelectChangedAgain || onDataClick === empty) {
                    onDataClick = ChoiceAction(5, onSelect)
                    composer.updateRememberedValue(onDataClick)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                ToggleChip(dataLabel, isDataActive, onDataClick as () -> Unit, composer, 0)
                }, composer, 0)
            }
        } else {
            // Kinds outside 0 to 4 all reach this branch. p1 is unused, and the drag offset is
            // added to two float holders shared with whoever built this object. With x at 10 and a
            // drag of (3, -2), x becomes 13 and y drops by 2.
            val dragAmount = p2 as Offset
            val x = target as Ref.FloatRef
            x.element += dragAmount.x
            val y = extra as Ref.FloatRef
            y.element += dragAmount.y
        }
        // Every kind returns Unit, so callers get no result from any branch.
        return Unit
    }
}
