/*
 * Builds the ride screen in Compose: a full-screen map with overlay buttons, a navigation banner,
 * a bottom action area and a stack of dialogs. The content is driven by state flows from
 * RideViewModel, SessionViewModel and TrackPickerViewModel. RideScreen collects those flows and
 * checks the location permission and the device location switch before it starts a ride or
 * navigation from GO, the navigation button or an automatic request. It sends user actions back to
 * the view models as plain calls. While the ride status is startable, the screen shows map
 * controls and a GO bar. Otherwise it shows the mode selector, quick actions and RideStatusCard,
 * whose swipe thresholds come from swipeGestureMetrics.
 */
@file:JvmName("RideScreenKt")
@file:JvmMultifileClass

package app.ride6

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import app.ride2.RouteLambda
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.dialog.alertDialog as ConfirmDialog
import app.common.OnLifecycleEvent
import app.common.TrackPickerSheet
import app.hint.HintBanner
import app.map.GpsSignalStatus as LocationStatus
import app.map.MyLocationMap as RideMap
import app.navigation.Maneuver
import app.navigation.NavigationTarget
import app.session.RideInfoDialog
import app.session.RideNoticeDialog
import app.session.RideOptionsDialog
import app.session.SessionExpiredDialog
import app.session.SessionViewModel
import app.session.SetupRequiredDialog
import app.theme.CaptionFontSize
import app.theme.DigitFontFamily
import app.tracks.TrackItem
import app.tracks.TrackPickerViewModel
import com.valvivio.novuto.R
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

const val ZeroIndex = 0
/**
 * Background of both RideStatusCard sheet modes.
 */
val ColorPrimary = Color(0xFF2C3035)
/**
 * Secondary tone, used for unselected ToggleChip text and for the action line in TurnInstruction.
 */
val ColorAccent = Color(0xFF6B7280)
/**
 * Caption color for the label line of LabeledText.
 */
val ColorText = Color(0xFF9AA3AE)

/**
 * A 36 dp rounded tile that centers its content and makes the whole tile clickable.
 * LabeledIconButton and VectorIconButton place their icons in it for the map control column.
 */
@Composable
fun MapButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.size(36.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(4.dp),
        color = Color(0xEFFFFFFF),
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * Divides by 1000.0 so the result keeps its fraction, then rounds to one decimal. Locale.ROOT
 * keeps the decimal separator a dot whatever the device language. For example, 12345 becomes
 * "12.3" and 0 becomes "0.0". No unit is added; the caller appends it.
 */
fun formatDistanceKm(meters: Int): String {
    return String.format(Locale.ROOT, "%.1f", meters / 1000.0)
}

/**
 * Splits the total with integer division, and hours are not wrapped at 24. For example, 3725 gives
 * 01:02:05 and 90000 gives 25:00:00. When compact is set and the total is under an hour, the hour
 * field is dropped, so 125 gives 02:05. Once the total reaches an hour, compact has no effect.
 */
fun formatDuration(seconds: Int, compact: Boolean = false): String {
    val h = seconds / 3600
    val m = (seconds / 60) % 60
    val s = seconds % 60
    return if (compact && h == 0) {
        String.format(Locale.ROOT, "%02d:%02d", m, s)
    } else {
        String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s)
    }
}

/**
 * STARTING counts as startable, so the start layout stays on screen during startup and the GO
 * button shows its spinner instead of switching to the riding layout.
 */
fun isStartable(control: RideStatus): Boolean = control == RideStatus.READY_TO_START || control == RideStatus.STARTING

/**
 * Starts the dashboard activity by class name, so no compile-time reference to that class is
 * needed. The slide transition is applied only when getActivity finds an Activity behind the
 * context.
 */
fun openRidingDataActivity(context: android.content.Context) {
    context.startActivity(Intent().setClassName(context, "com.valvivio.novuto.dashboard.RidingDataV2Activity"))
    context.getActivity()?.overridePendingTransition(R.anim.custom_slide_from_right, R.anim.slide_out_left)
}

/** Pixel thresholds for the edge and sheet swipe gestures. */
@Composable
fun swipeGestureMetrics(): SwipeGestureMetrics {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val configuration = LocalConfiguration.current
    val gestureInsets = WindowInsets.systemGestures
    return with(density) {
        // The first value is the wider of the left and right system gesture insets, but never
        // below 24 dp. With no gesture inset on a density-3 screen it is 72 px. The next values
        // are a 72 dp swipe distance (216 px at that density), an 800 dp value, and the screen
        // width converted from dp to pixels.
        SwipeGestureMetrics(
            max(
                max(gestureInsets.getLeft(density, layoutDirection), gestureInsets.getRight(density, layoutDirection)).toFloat(),
                24.dp.toPx()
            ),
            72.dp.toPx(),
            800.dp.toPx(),
            configuration.screenWidthDp.dp.toPx(),
        )
    }
}

/**
 * A 38 dp white tile with a shadow. ControlRow uses it for the settings and share buttons.
 */
@Composable
fun QuickActionButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.size(38.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = Color.White,
        shadowElevation = 4.dp,
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * Bottom bar of the start layout, with the tip button at the left edge and a round GO button in
 * the center. GO accepts taps only when it is enabled and not busy. While busy, it shows a spinner
 * in place of the label, so GO can't send another start during that time.
 */
@Composable
fun ActionBar(busy: Boolean, enabled: Boolean, onGo: () -> Unit, onTip: () -> Unit, modifier: Modifier) {
    Box(modifier = modifier.fillMaxWidth(1f).navigationBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
        TipButton(onTip, Modifier.align(Alignment.CenterStart))
        Surface(
            modifier = Modifier.align(Alignment.Center).size(88.dp).clickable(enabled = enabled && !busy, onClick = onGo),
            shape = CircleShape,
            color = Color(0xFF0877FF),
            shadowElevation = 8.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                if (busy) {
                    CircularProgressIndicator(color = Color.White)
                } else {
                    Text("GO", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Most flags here are local UI state kept with remember, while ride status, navigation and dialog
 * visibility come from uiState. Each LaunchedEffect turns a flag from a view model into a call
 * and, where there is a handled callback, reports it back. Because an effect re-runs only when its
 * key changes, each flag acts once per change.
 */
@Composable
fun RideScreen(
    navController: NavHostController,
    navigationTarget: NavigationTarget?,
    autoStartNavigation: Boolean,
    onTrackSelected: (TrackItem) -> Unit,
    onOpenRoutes: () -> Unit,
    onNoticeConfirm: () -> Unit,
    onSetupConfirm: () -> Unit,
    viewModel: RideViewModel,
) {
    // These two come from viewModel(), so they are scoped to the current ViewModelStoreOwner.
    // RideViewModel, by contrast, is supplied by the caller.
    val sessionViewModel: SessionViewModel = viewModel()
    val sessionState by sessionViewModel.state.collectAsState()
    val trackPickerViewModel: TrackPickerViewModel = viewModel()
    // The controller's state drives TrackPickerSheet near the end of the layout, and its dismiss
    // and retry methods are the sheet's callbacks.
    val trackPicker = trackPickerViewModel.controller
    val trackPickerState by trackPicker.state.collectAsState()
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val hintState by viewModel.hintState.collectAsState()
    // Lifecycle events of the host are forwarded straight to the ride view model.
    OnLifecycleEvent(viewModel::onLifecycleEvent)
    // The text is resolved during composition so that the plain Toast lambda below can use it
    // without calling a composable.
    val tipText = stringResource(2131689826)
    val onShowTip = { Toast.makeText(context, tipText, Toast.LENGTH_SHORT).show() }
    // Runs again whenever the target object changes, including a change to null, so the view model
    // always sees the current target.
    LaunchedEffect(navigationTarget) { viewModel.applyNavigationTarget(navigationTarget) }
    val startable = isStartable(uiState.control)
    // Set once and never reset, so onSessionExpired is called at most once for this screen
    // instance, even if sessionExpired goes false and then true again.
    var sessionExpiredHandled by remember { mutableStateOf(false) }
    // Seeded from a permission check at first composition, then refreshed in the permission
    // callback after each request.
    var locationGranted by remember { mutableStateOf(hasLocationPermission(context)) }
    // The pending flags record a start the user asked for before permission was granted. The
    // effects below run that start once permission arrives, and the permission callback clears
    // both flags on denial.
    var pendingStartRide by remember { mutableStateOf(false) }
    var pendingStartNavigation by remember { mutableStateOf(false) }
    var showLocationDialog by remember { mutableStateOf(false) }
    var showExitConfirm by remember { mutableStateOf(false) }
    var showStopConfirm by remember { mutableStateOf(false) }
    // Latest status reported by the map, kept here only so LocationStatusChip can show it.
    var locationStatus by remember { mutableStateOf(LocationStatus()) }
    // The callback ignores the result map and asks hasLocationPermission again, so whatever that
    // check accepts decides whether queued starts survive.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        locationGranted = hasLocationPermission(context)
        if (!locationGranted) {
            pendingStartRide = false
            pendingStartNavigation = false
        }
    }
    // Asks once on first composition if permission is missing. A denial at this point has nothing
    // pending to clear, unless an automatic navigation start was queued at the same time.
    LaunchedEffect(Unit) {
        if (!locationGranted) {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    // Runs a start request that was waiting for the location permission.
    LaunchedEffect(locationGranted, pendingStartRide) {
        if (locationGranted && pendingStartRide) {
            pendingStartRide = false
            if (isLocationEnabled(context)) viewModel.startRide() else showLocationDialog = true
        }
    }
    // Same pattern as the ride effect above, but for navigation. The pending flag is cleared
    // before starting, so a later recomposition can't start navigation twice.
    LaunchedEffect(locationGranted, pendingStartNavigation) {
        if (locationGranted && pendingStartNavigation) {
            pendingStartNavigation = false
            if (isLocationEnabled(context)) viewModel.startNavigation() else showLocationDialog = true
        }
    }
    // Without permission, the automatic start only marks navigation as pending and does not open a
    // request itself. It relies on the request from the first-composition effect, and once that
    // request is granted, the effect above carries out the start.
    LaunchedEffect(autoStartNavigation) {
        if (autoStartNavigation) {
            when {
                !locationGranted -> { pendingStartNavigation = true }
                isLocationEnabled(context) -> { viewModel.startNavigation() }
                else -> { showLocationDialog = true }
            }
        }
    }
    // The keep-screen-on window flag follows uiState.keepScreenOn. The DisposableEffect below also
    // clears it when the screen leaves composition, so the flag can't outlast this screen.
    LaunchedEffect(uiState.keepScreenOn) {
        val window = context.getActivity()?.window
        if (uiState.keepScreenOn) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // The ride view model can ask for a session refresh, and the refresh itself is done by the
    // session view model.
    LaunchedEffect(uiState.sessionRefreshNeeded) {
        if (uiState.sessionRefreshNeeded) sessionViewModel.refresh()
    }
    // Tells the view model that the session dialog has been shown, each time the flag turns on.
    LaunchedEffect(uiState.showSessionDialog) {
        if (uiState.showSessionDialog) viewModel.onSessionDialogShown()
    }
    // Sync and upload requests raised by the session view model are carried out on the ride view
    // model and then acknowledged. This pairs the two view models without either one referring to
    // the other.
    LaunchedEffect(sessionState.syncRequested) {
        if (sessionState.syncRequested) {
            viewModel.syncRide()
            sessionViewModel.onSyncHandled()
        }
    }
    LaunchedEffect(sessionState.uploadRequested) {
        if (sessionState.uploadRequested) {
            viewModel.uploadRide()
            sessionViewModel.onUploadHandled()
        }
    }
    LaunchedEffect(sessionState.sessionExpired) {
        if (sessionState.sessionExpired && !sessionExpiredHandled) {
            sessionExpiredHandled = true
            viewModel.onSessionExpired()
        }
    }
    // The effect re-runs only when toastMessage changes, so the same text shows again only if the
    // value has changed in between. consumeToastMessage is called after each display.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeToastMessage()
        }
    }
    // A saved ride closes the dashboard if it is showing, once its finish is over.
    LaunchedEffect(uiState.saved && isStartable(uiState.control)) { CloseRidingDataCoroutine(context, mutableStateOf(uiState)).run() }
    // Same display-then-consume pattern as the ride toast above, for session messages.
    LaunchedEffect(sessionState.message) {
        sessionState.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            sessionViewModel.consumeMessage()
        }
    }
    // Light-status-bar appearance is turned on in the start layout and off during a ride. It is
    // set again whenever startable changes.
    LaunchedEffect(startable) {
        context.getActivity()?.window?.let {
            WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars = startable
        }
    }
    // The cleanup runs only when RideScreen leaves composition, covering exits that skip the
    // keepScreenOn effect.
    DisposableEffect(Unit) {
        onDispose {
            context.getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // The two handlers have opposite enabled flags, so only one is active at a time. In the start
    // layout, back calls leave() and pops right away. During a ride, back only opens the exit
    // confirmation.
    BackHandler(startable) {
        viewModel.leave()
        navController.popBackStack()
    }
    BackHandler(!startable) { showExitConfirm = true }
    // Computed once here so RideStatusCard and ModeSelector use the same thresholds.
    val gestureMetrics = swipeGestureMetrics()
    Box(modifier = Modifier.fillMaxSize()) {
        // The map callbacks pass clicks, location status, map load and camera moves to the view
        // model. The status is also copied into local state for the chip.
        RideMap(
            Modifier.fillMaxSize(),
            true,
            16f,
            locationGranted,
            { event -> viewModel.onMapClick(event) },
            { status ->
                locationStatus = status
                viewModel.onLocationStatusChanged(status)
            },
            viewModel::onMapLoaded,
            viewModel::onCameraMoved,
        )
        // The on-screen back button repeats the back-handler logic: it leaves directly in the
        // start layout and asks for confirmation during a ride.
        Surface(
            modifier = Modifier
                .statusBarsPadding()
                .padding(12.dp)
                .size(38.dp)
                .clickable {
                    if (startable) {
                        viewModel.leave()
                        navController.popBackStack()
                    } else {
                        showExitConfirm = true
                    }
                },
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            shadowElevation = 4.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = Color.Black)
            }
        }
        // In the riding layout, selected is always RIDE. Picking any other view, or swiping left
        // on the selector, opens the dashboard activity instead of switching views here.
        if (!startable) {
            val onOpenData = { openRidingDataActivity(context) }
            ModeSelector(
                selected = TrackView.RIDE,
                onSelect = { view -> if (view != TrackView.RIDE) onOpenData() },
                onSwipeOpen = onOpenData,
                gestureMetrics = gestureMetrics,
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 12.dp),
            )
        } else {
            // Uses the same checks as onGo below: queue and request permission, then check the
            // location switch. It ends in startNavigation instead of a ride start.
            val onStartNavigation: () -> Unit = {
                when {
                    !locationGranted -> {
                        pendingStartNavigation = true
                        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                    !isLocationEnabled(context) -> { showLocationDialog = true }
                    else -> { viewModel.startNavigation() }
                }
            }
            MapControls(
                viewModel,
                onOpenRoutes,
                onStartNavigation,
                Modifier.align(Alignment.CenterEnd).padding(end = 16.dp),
            )
        }
        // The top-end column stacks the GPS chip above the hint banner, and the hint click goes to
        // the view model.
        Column(
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            LocationStatusChip(locationStatus)
            HintBanner(hintState, viewModel::onHintClick)
        }
        // Shown only while the location permission is missing, below the top overlay row.
        if (!locationGranted) {
            Surface(
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 92.dp),
                color = Color(0xEFFFEEEE),
            ) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Icon(Icons.Filled.LocationOff, contentDescription = null, tint = Color(0xFFF9A825))
                }
            }
        }
        // Shared by the GO button and the status card start action. Without permission, it queues
        // a ride start and asks for permission. With the location switch off, it shows the
        // settings dialog. Otherwise it calls onGoClick. A queued start later runs through
        // startRide, not onGoClick.
        val onGo: () -> Unit = {
            when {
                !locationGranted -> {
                    pendingStartRide = true
                    permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
                !isLocationEnabled(context) -> { showLocationDialog = true }
                else -> { viewModel.onGoClick() }
            }
        }
        val navigation = uiState.navigation
        if (navigation != null) {
            val instruction = navigation.instruction
            // Picks the text in order: an explicit statusText, then the instruction, then a fixed
            // message for the navigation state. For READY with a route, it is built from distance
            // and duration, so 12345 m and 3725 s give "12.3km" and "01:02:05" joined by a
            // separator.
            val statusText = navigation.statusText ?: instruction ?: when (navigation.state) {
                NavigationState.LOCATING -> "\u6b63\u5728\u83b7\u53d6\u5f53\u524d\u4f4d\u7f6e"
                NavigationState.PREPARING -> "\u6b63\u5728\u89c4\u5212\u9a91\u884c\u8def\u7ebf"
                NavigationState.READY -> navigation.route?.let {
                    formatDistanceKm(it.distanceMeters) + "km \u00b7 " + formatDuration(it.durationSecs)
                } ?: "\u8def\u7ebf\u5df2\u5c31\u7eea"
                NavigationState.NAVIGATING_TO_ROUTE_START -> "\u6b63\u5728\u5bfc\u822a\u524d\u5f80\u8def\u7ebf\u8d77\u70b9"
                NavigationState.STARTING -> "\u6b63\u5728\u542f\u52a8\u9a91\u884c\u5bfc\u822a"
                NavigationState.GUIDING -> "\u6b63\u5728\u9a91\u884c\u5bfc\u822a"
                NavigationState.COMPLETED -> "\u5df2\u5230\u8fbe\u7ebf\u8def\u7ec8\u70b9\uff0c\u672c\u6b21\u5bfc\u822a\u7ed3\u675f"
                // The failure message depends on the layout: one text for a failure before the
                // ride starts, another for navigation stopping while recording goes on.
                NavigationState.FAILED -> if (startable) {
                    "\u9a91\u884c\u5bfc\u822a\u5931\u8d25\uff0c\u70b9\u51fb GO \u91cd\u8bd5"
                } else {
                    "\u9a91\u884c\u5bfc\u822a\u5df2\u505c\u6b62\uff0c\u9a91\u884c\u8bb0\u5f55\u7ee7\u7eed"
                }
            }
            // Only the first matching branch applies. COMPLETED without an instruction shows
            // nothing. The three active guidance states show TurnInstruction. READY during a ride
            // shows a clickable InfoBanner. Every other case, including READY in the start layout
            // and COMPLETED with an instruction, shows a plain status pill with statusText.
            if (navigation.state == NavigationState.COMPLETED && instruction.isNullOrBlank()) {
                // Finished without a final instruction: nothing to show.
            } else if (listOf(NavigationState.NAVIGATING_TO_ROUTE_START, NavigationState.STARTING, NavigationState.GUIDING)
                    .contains(navigation.state)
            ) {
                // A null instruction is replaced by a fixed placeholder, so TurnInstruction always
                // gets text to split.
                TurnInstruction(
                    instruction ?: "\u6b63\u5728\u83b7\u53d6\u5bfc\u822a\u6307\u5f15",
                    navigation.maneuver,
                    navigation.maneuverIcon,
                    viewModel::onGuidanceClick,
                    Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(start = 10.dp, top = 62.dp, end = 10.dp),
                )
            } else if (navigation.state == NavigationState.READY && !startable) {
                InfoBanner(
                    statusText,
                    viewModel::onRouteReadyClick,
                    Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(start = 10.dp, top = 62.dp, end = 10.dp),
                )
            } else {
                Surface(
                    modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(start = 56.dp, top = 62.dp, end = 56.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White.copy(alpha = 0.92f),
                    shadowElevation = 3.dp,
                ) {
                    Text(statusText, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.Black, fontSize = 13.sp)
                }
            }
        }
        if (startable) {
            // busy covers a starting ride and navigation that is still preparing or starting. GO
            // is enabled with no navigation at all, or when navigation is READY or FAILED. So
            // during LOCATING, or once guidance runs, GO can't be pressed.
            val busy = uiState.control == RideStatus.STARTING ||
                    uiState.navigation?.state in listOf(NavigationState.PREPARING, NavigationState.STARTING)
            val goEnabled = uiState.navigation?.state in listOf(NavigationState.READY, NavigationState.FAILED) ||
                    uiState.navigation == null
            ActionBar(busy, goEnabled, onGo, onShowTip, Modifier.align(Alignment.BottomCenter))
        } else {
            // The riding layout stacks the quick action row above the status card at the bottom
            // edge.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ControlRow(
                    onShowTip,
                    viewModel::onQuickActionTop,
                    viewModel::onQuickActionBottom,
                    Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                )
                RideStatusCard(
                    uiState.stats,
                    uiState.control,
                    uiState.hasRoute,
                    uiState.progress,
                    uiState.progressMax,
                    onGo,
                    viewModel::togglePause,
                    {
                        // Stopping an active or paused ride asks for confirmation first. In any
                        // other status, stopRide is called right away.
                        if (uiState.control == RideStatus.ACTIVE || uiState.control == RideStatus.PAUSED) {
                            showStopConfirm = true
                        } else {
                            viewModel.stopRide()
                        }
                    },
                    { openRidingDataActivity(context) },
                    gestureMetrics,
                    Modifier.fillMaxWidth(),
                )
            }
        }
        // Confirming opens the system location settings. Nothing is queued, so the user has to
        // start again after turning location on.
        if (showLocationDialog) {
            ConfirmDialog(
                title = "\u9700\u8981\u5f00\u542f\u5b9a\u4f4d",
                message = "\u5f00\u59cb\u9a91\u884c\u9700\u8981\u5f00\u542f\u624b\u673a\u5b9a\u4f4d\u670d\u52a1\uff0c\u7528\u4e8e\u8bb0\u5f55\u8f68\u8ff9\u4e0e\u5f53\u524d\u4f4d\u7f6e\u3002",
                onDismissRequest = { showLocationDialog = false },
                confirmText = "\u53bb\u5f00\u542f",
                dismissText = "\u53d6\u6d88",
                onConfirm = {
                    showLocationDialog = false
                    openLocationSettings(context) {}
                },
                onDismiss = { showLocationDialog = false },
            )
        }
        // Confirming the exit with an active or paused ride leads into the stop confirmation
        // instead of leaving. In other statuses it calls leave().
        if (showExitConfirm) {
            ConfirmDialog(
                title = stringResource(2131689807),
                message = stringResource(2131689806),
                onDismissRequest = { showExitConfirm = false },
                confirmText = stringResource(2131689805),
                dismissText = stringResource(2131689804),
                onConfirm = {
                    showExitConfirm = false
                    if (uiState.control == RideStatus.ACTIVE || uiState.control == RideStatus.PAUSED) {
                        showStopConfirm = true
                    } else {
                        viewModel.leave()
                    }
                },
                onDismiss = { showExitConfirm = false },
            )
        }
        // This dialog has no dismiss text; back or an outside tap closes it without stopping.
        if (showStopConfirm) {
            // Confirming is the only path here that stops the ride.
            ConfirmDialog(
                title = stringResource(2131689821),
                message = stringResource(2131689820),
                onDismissRequest = { showStopConfirm = false },
                confirmText = stringResource(2131689819),
                onConfirm = {
                    showStopConfirm = false
                    viewModel.stopRide()
                },
            )
        }
        // Dismiss requests do nothing, so the user has to choose either confirm or dismiss for the
        // pending action.
        if (uiState.showConfirmDialog) {
            ConfirmDialog(
                title = stringResource(2131689677),
                message = stringResource(2131689676),
                onDismissRequest = {},
                confirmText = stringResource(2131689675),
                dismissText = stringResource(2131689674),
                onConfirm = viewModel::confirmPendingAction,
                onDismiss = viewModel::dismissPendingAction,
            )
        }
        // Both confirm and dismiss requests close the notice through the view model. Only confirm
        // also calls the caller's onNoticeConfirm.
        if (uiState.showNoticeConfirmDialog) {
            ConfirmDialog(
                title = stringResource(2131689683),
                message = stringResource(2131689682),
                onDismissRequest = viewModel::dismissNotice,
                confirmText = stringResource(2131689681),
                onConfirm = {
                    viewModel.dismissNotice()
                    onNoticeConfirm()
                },
            )
        }
        // The setup dialog is closed before onSetupConfirm runs, so the dialog does not stay up if
        // the caller navigates away.
        if (uiState.showSetupDialog) {
            SetupRequiredDialog(
                {
                    viewModel.dismissSetupDialog()
                    onSetupConfirm()
                },
                viewModel::dismissSetupDialog,
            )
        }
        // Both buttons start navigation, from the route start or from the nearest point on the
        // route. Dismiss requests are ignored, so one of the two has to be chosen.
        if (uiState.showStartPointDialog) {
            ConfirmDialog(
                title = "\u4ece\u54ea\u91cc\u5f00\u59cb",
                message = "\u5f53\u524d\u4f4d\u7f6e\u79bb\u8def\u7ebf\u8d77\u70b9\u8f83\u8fdc\u3002\u53ef\u4ee5\u4ece\u8d77\u70b9\u5f00\u59cb\uff0c\u6216\u9a91\u5230\u79bb\u4f60\u6700\u8fd1\u7684\u7ebf\u8def\u4e0a\u518d\u5f00\u59cb\u5bfc\u822a\u3002",
                onDismissRequest = {},
                confirmText = "\u4ece\u8d77\u70b9\u5f00\u59cb",
                dismissText = "\u4ece\u79bb\u6211\u6700\u8fd1\u7684\u7ebf\u8def\u5f00\u59cb",
                onConfirm = viewModel::startFromRouteStart,
                onDismiss = viewModel::startFromNearestPoint,
            )
        }
        if (uiState.showOptionsDialog) {
            RideOptionsDialog(
                viewModel::onOptionsPrimary,
                viewModel::onOptionsSecondary,
                viewModel::dismissOptionsDialog,
            )
        }
        if (uiState.showInfoDialog) {
            RideInfoDialog(onDismiss = viewModel::dismissInfoDialog)
        }
        // Confirming closes the dialog and asks the session view model to refresh.
        if (uiState.showSessionDialog) {
            SessionExpiredDialog(onConfirm = {
                viewModel.dismissSessionDialog()
                sessionViewModel.refresh()
            })
        }
        // This dialog has no dismiss button and ignores dismiss requests. Confirming retries the
        // session and syncs the ride again.
        if (sessionState.showRetryDialog) {
            ConfirmDialog(
                title = stringResource(2131689750),
                message = stringResource(2131689748),
                onDismissRequest = {},
                confirmText = stringResource(2131689749),
                onConfirm = {
                    sessionViewModel.retry()
                    viewModel.syncRide()
                },
            )
        }
        // Composed on every pass. What it shows depends on trackPickerState, and a picked track
        // goes straight to onTrackSelected.
        TrackPickerSheet(
            trackPickerState,
            trackPicker::dismiss,
            { track -> onTrackSelected(track) },
            trackPicker::retry,
        )
        if (uiState.showNoticeDialog) {
            RideNoticeDialog(viewModel::dismissNoticeDialog)
        }
        // While an unfinished ride waits for a decision, a choice dialog asks whether to resume or
        // finish it, and outside taps can't close it. Once restoring or finishing is under way, it
        // is replaced by a spinner dialog that ignores back and outside taps. That dialog stays
        // until all three flags are false.
        if (uiState.hasUnfinishedRide || uiState.restoringRide || uiState.finishingRide) {
            if (!uiState.restoringRide && !uiState.finishingRide) {
                ConfirmDialog(
                    title = "\u672a\u7ed3\u675f\u9a91\u884c",
                    message = "\u68c0\u6d4b\u5230\u4e0a\u6b21\u9a91\u884c\u5c1a\u672a\u7ed3\u675f\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                    onDismissRequest = {},
                    confirmText = "\u7ee7\u7eed\u9a91\u884c",
                    dismissText = "\u7ed3\u675f\u9a91\u884c",
                    onConfirm = { viewModel.resumeUnfinishedRide() },
                    onDismiss = viewModel::finishUnfinishedRide,
                    dismissOnClickOutside = false,
                )
            } else {
                // If restoring and finishing are both set, the restoring text wins.
                val progressText = if (uiState.restoringRide) {
                    "\u6b63\u5728\u6062\u590d\u4e0a\u6b21\u9a91\u884c\uff0c\u8bf7\u7a0d\u5019\u2026"
                } else {
                    "\u6b63\u5728\u7ed3\u675f\u4e0a\u6b21\u9a91\u884c\uff0c\u8bf7\u7a0d\u5019\u2026"
                }
                ConfirmDialog(
                    title = "\u672a\u7ed3\u675f\u9a91\u884c",
                    message = progressText,
                    onDismissRequest = {},
                    content = { CircularProgressIndicator() },
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                )
            }
        }
        // Drawn last in the Box, so it sits above every other child, dialogs composed earlier
        // included.
        RidePostureCalibration(navController, viewModel, uiState, onTrackSelected)
    }
}

/**
 * A bottom sheet with two local modes, starting Expanded. Collapsed shows only the stats summary.
 * Expanded is 312 dp tall and adds the control buttons. Both modes use the same drag rule. A
 * mostly leftward drag that starts within the edge width of the right edge and travels more than
 * minSwipeDistance opens the data page. Otherwise, a vertical drag past that distance reports up
 * as expand and down as collapse.
 */
@Composable
fun RideStatusCard(
    stats: RideStats,
    control: RideStatus,
    hasRoute: Boolean,
    progress: Int,
    progressMax: Int,
    onStart: () -> Unit,
    onPauseResume: () -> Unit,
    onStop: () -> Unit,
    onOpenData: () -> Unit,
    gestureMetrics: SwipeGestureMetrics,
    modifier: Modifier,
) {
    var sheetMode by remember { mutableStateOf(RideSheetMode.Expanded) }
    if (sheetMode == RideSheetMode.Collapsed) {
        // In collapsed mode only expand has an effect, so a downward swipe on the small sheet does
        // nothing.
        val onVerticalSwipe: (Boolean) -> Unit = { expand -> if (expand) sheetMode = RideSheetMode.Expanded }
        Surface(
            modifier = modifier
                .fillMaxWidth(1f)
                .navigationBarsPadding()
                .pointerInput(gestureMetrics) {
                    // The totals are reset in onDragStart and build up across onDrag calls. Each
                    // change is consumed so other pointer handlers see it as already used. With a
                    // 1080 px screen and a 72 px edge, drags starting at x 1008 or more count as
                    // edge drags.
                    var dragX = 0f
                    var dragY = 0f
                    var fromEdge = false
                    detectDragGestures(
                        onDragStart = { start ->
                            dragX = 0f
                            dragY = 0f
                            fromEdge = start.x >= gestureMetrics.screenWidth - gestureMetrics.edgeWidth
                        },
                        onDragEnd = {
                            if (fromEdge && -dragX > gestureMetrics.minSwipeDistance && abs(dragX) > abs(dragY)) {
                                onOpenData()
                            } else if (abs(dragY) > gestureMetrics.minSwipeDistance) {
                                onVerticalSwipe(dragY < 0)
                            }
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            dragX += amount.x
                            dragY += amount.y
                        },
                    )
                },
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = ColorPrimary,
        ) {
            RideStatsSummary(stats)
        }
        // Returning here keeps the expanded sheet from also being composed below.
        return
    }
    // In expanded mode only collapse has an effect, so an upward swipe leaves the sheet as it is.
    val onVerticalSwipe: (Boolean) -> Unit = { expand -> if (!expand) sheetMode = RideSheetMode.Collapsed }
    Surface(
        modifier = modifier
            .fillMaxWidth(1f)
            .navigationBarsPadding()
            .height(312.dp)
            .pointerInput(gestureMetrics) {
                // Same per-drag totals and edge test as the collapsed sheet, read again here
                // because this is a separate pointerInput block.
                var dragX = 0f
                var dragY = 0f
                var fromEdge = false
                detectDragGestures(
                    onDragStart = { start ->
                        dragX = 0f
                        dragY = 0f
                        fromEdge = start.x >= gestureMetrics.screenWidth - gestureMetrics.edgeWidth
                    },
                    onDragEnd = {
                        if (fromEdge && -dragX > gestureMetrics.minSwipeDistance && abs(dragX) > abs(dragY)) {
                            onOpenData()
                        } else if (abs(dragY) > gestureMetrics.minSwipeDistance) {
                            onVerticalSwipe(dragY < 0)
                        }
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        dragX += amount.x
                        dragY += amount.y
                    },
                )
            },
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = ColorPrimary,
    ) {
        // Stats on top and buttons below. The buttons get fillMaxWidth so they can spread across
        // the sheet.
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            RideStatsSummary(stats)
            RideControlButtons(control, hasRoute, progress, progressMax, onStart, onPauseResume, onStop, Modifier.fillMaxWidth())
        }
    }
}

/**
 * The bar color is chosen by the position of status.signal among five values, and positions 1 and
 * 4 share a color. The number of lit bars comes from signalLevel, separately from the color.
 */
@Composable
fun LocationStatusChip(status: LocationStatus, modifier: Modifier = Modifier) {
    val indicatorColor = when (status.signal.ordinal) {
        0 -> Color(0xFF9AA9BE)
        1 -> Color(0xFFF9A825)
        2 -> Color(0xFF2E7D32)
        3 -> Color(0xFF0877FF)
        4 -> Color(0xFFF9A825)
        else -> throw NoWhenBranchMatchedException()
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = Color(0xEFFFFFFF),
        shadowElevation = 3.dp,
    ) {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            SignalBars(status.signalLevel, indicatorColor)
        }
    }
}

/**
 * Three bars rising in height: 6, 10 and 14 dp. Bar i is lit when i is below activeBars, so 0 or
 * less lights none, 2 lights the two shorter bars, and 3 or more lights all three.
 */
@Composable
fun SignalBars(activeBars: Int, activeColor: Color, modifier: Modifier = Modifier) {
    val inactiveColor = Color(0xFFD5DCE6)
    Row(
        modifier = modifier.height(14.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        listOf(6.dp, 10.dp, 14.dp).forEachIndexed { index, barHeight ->
            Spacer(
                modifier = Modifier
                    .width(4.dp)
                    .height(barHeight)
                    .background(if (index < activeBars) activeColor else inactiveColor, RoundedCornerShape(1.dp))
            )
        }
    }
}

/**
 * A vertical stack of five map buttons. The layer toggle keeps its selection in local remember
 * state, starting at false whenever MapControls enters composition. Each tap flips that value,
 * sends it to the view model and switches the tint.
 */
@Composable
fun MapControls(viewModel: RideViewModel, onOpenRoutes: () -> Unit, onStartNavigation: () -> Unit, modifier: Modifier) {
    var layerSelected by remember { mutableStateOf(false) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        VectorIconButton(Icons.Filled.Navigation, "\u6307\u5357\u9488", viewModel::resetCompass)
        VectorIconButton(
            Icons.Filled.Layers,
            "\u56fe\u5c42",
            {
                layerSelected = !layerSelected
                viewModel.setMapLayerSelected(layerSelected)
            },
            if (layerSelected) Color(0xFF0877FF) else Color(0xFF3F557B),
        )
        VectorIconButton(Icons.Filled.MyLocation, "\u56de\u5230\u5f53\u524d\u4f4d\u7f6e", viewModel::recenter)
        // The last two buttons use drawable and string resources and hand their taps to the
        // caller's route and navigation callbacks.
        LabeledIconButton(painterResource(2131165428), stringResource(2131689818), onOpenRoutes)
        LabeledIconButton(painterResource(2131165413), stringResource(2131689816), onStartNavigation)
    }
}

/**
 * A large bold value in the digit font, over a smaller caption in ColorText.
 */
@Composable
fun LabeledText(text: String, label: String) {
    Column {
        Text(text, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = DigitFontFamily)
        Text(label, color = ColorText, fontSize = CaptionFontSize)
    }
}

/**
 * Chooses the button area from the status. The four transition statuses show a progress label from
 * transitionLabel. READY_TO_START wires onStart as the main action. Otherwise, pause or resume is
 * the main action when there is a route or the ride is active or paused. In any remaining case
 * nothing is drawn.
 */
@Composable
fun RideControlButtons(
    control: RideStatus,
    hasRoute: Boolean,
    progress: Int,
    progressMax: Int,
    onStart: () -> Unit,
    onPauseResume: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier,
) {
    if (listOf(RideStatus.STARTING, RideStatus.PAUSING, RideStatus.RESUMING, RideStatus.STOPPING).contains(control)) {
        RideTransitionStatus(transitionLabel(control, progress, progressMax), modifier)
    } else if (control == RideStatus.READY_TO_START) {
        RideActionButtons(control, hasRoute, onStart, onStop, modifier)
    } else if (hasRoute || control == RideStatus.ACTIVE || control == RideStatus.PAUSED) {
        RideActionButtons(control, hasRoute, onPauseResume, onStop, modifier)
    }
}

/**
 * A pill that holds the mode chips. The swipe listener is attached only when gestureMetrics is
 * given, so callers without metrics get a selector with taps only.
 */
@Composable
fun ModeSelector(
    selected: TrackView,
    onSelect: (TrackView) -> Unit,
    onSwipeOpen: () -> Unit = {},
    gestureMetrics: SwipeGestureMetrics? = null,
    modifier: Modifier,
) {
    var swipeModifier: Modifier = Modifier
    if (gestureMetrics != null) {
        // Swiping left on the selector while riding opens the data page.
        swipeModifier = swipeModifier.pointerInput(gestureMetrics) {
            // Horizontal travel is summed per drag, and a leftward drag makes dragX negative. With
            // a 216 px minimum, a drag of -250 px opens the page, but only while RIDE is selected.
            var dragX = 0f
            detectHorizontalDragGestures(
                onDragStart = { dragX = 0f },
                onDragEnd = {
                    if (selected == TrackView.RIDE && -dragX > gestureMetrics.minSwipeDistance) onSwipeOpen()
                },
                onHorizontalDrag = { change, amount ->
                    change.consume()
                    dragX += amount
                },
            )
        }
    }
    Surface(
        modifier = modifier.then(swipeModifier),
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.72f),
        shadowElevation = 2.dp,
    ) {
        // RouteLambda kind 4 draws the two mode chips.
        RouteLambda(4, selected, onSelect)(currentComposer, 0)
    }
}

/**
 * enabled marks the selected chip, which gets a white background and black text. Other chips are
 * transparent with accent text. A tap calls onSelect in either case.
 */
@Composable
fun ToggleChip(label: String, enabled: Boolean, onSelect: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onSelect),
        shape = RoundedCornerShape(16.dp),
        color = if (enabled) Color.White else Color.Transparent,
    ) {
        Text(
            label,
            Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = if (enabled) Color.Black else ColorAccent,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
        )
    }
}

/**
 * The row above the status card. The tip button sits on the left. On the right, the settings and
 * share icons call the view model's top and bottom quick actions.
 */
@Composable
fun ControlRow(onTip: () -> Unit, onTopAction: () -> Unit, onBottomAction: () -> Unit, modifier: Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        TipButton(onTip)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            QuickActionButton(onTopAction) {
                Icon(Icons.Filled.Settings, contentDescription = null, tint = Color.Black)
            }
            QuickActionButton(onBottomAction) {
                Icon(Icons.Filled.Share, contentDescription = null, tint = Color.Black)
            }
        }
    }
}

/**
 * A full-width white banner. The click area is the whole text row including its padding, so taps
 * anywhere on the banner count.
 */
@Composable
fun InfoBanner(text: String, onClick: () -> Unit, modifier: Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(1f),
        shape = RoundedCornerShape(5.dp),
        color = Color.White,
        shadowElevation = 6.dp,
    ) {
        Text(
            text,
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
            color = Color.Black,
            fontSize = 14.sp,
        )
    }
}

@Composable
fun TurnInstruction(instruction: String, maneuver: Maneuver, maneuverIcon: Bitmap?, onClick: () -> Unit, modifier: Modifier) {
    // Splits a spoken instruction into its distance part and the remaining action text.
    val distanceText = remember(instruction) {
        // Finds the first number, with optional decimals, followed by one of the listed unit
        // suffixes, ignoring case. If there is none, a fixed placeholder fills the distance line.
        Regex("\\d+(?:\\.\\d+)?\\s*(?:\u7c73|\u516c\u91cc|km)", RegexOption.IGNORE_CASE).find(instruction)?.value
            ?: "\u5bfc\u822a\u4e2d"
    }
    // Removes every copy of the distance text, then a fixed leading prefix and the spaces after
    // it, then trims. If nothing remains, a fixed fallback action line is shown. A placeholder
    // distance is not found in the instruction, so nothing is removed for it.
    val actionText = remember(instruction, distanceText) {
        instruction.replace(distanceText, "")
            .replaceFirst(Regex("^\u524d\u65b9\\s*"), "")
            .trim()
            .ifBlank { "\u8bf7\u6309\u8def\u7ebf\u9a91\u884c" }
    }
    // Chooses an arrow glyph from the maneuver's position among thirteen values, several sharing
    // one glyph. It is used only when no usable bitmap icon is available.
    val arrow = remember(maneuver) {
        when (maneuver.ordinal) {
            0, 7, 10, 11 -> "\u2191"
            1, 3, 5 -> "\u21b0"
            2, 4, 6 -> "\u21b1"
            8 -> "\u21a9"
            9 -> "\u27f3"
            12 -> "\u21bb"
            else -> throw NoWhenBranchMatchedException()
        }
    }
    // A recycled bitmap can't be drawn, so it is treated as missing and the arrow text is shown
    // instead. The conversion is remembered per bitmap object.
    val icon = remember(maneuverIcon) { maneuverIcon?.takeUnless { it.isRecycled }?.asImageBitmap() }
    Surface(
        modifier = modifier.fillMaxWidth(1f),
        shape = RoundedCornerShape(5.dp),
        color = Color.White,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Image(icon, contentDescription = null, modifier = Modifier.size(40.dp))
            } else {
                Text(arrow, color = Color(0xFF0877FF), fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
            Column {
                Text(distanceText, color = Color.Black, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(actionText, color = ColorAccent, fontSize = 14.sp)
            }
        }
    }
}

@Composable
fun TipButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 4.dp,
    ) {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Info, contentDescription = null, tint = Color.Black)
        }
    }
}

@Composable
fun LabeledIconButton(icon: Painter, label: String, onClick: () -> Unit, tint: Color = Color(0xFF3F557B)) {
    MapButton(onClick) {
        Icon(painter = icon, contentDescription = label, tint = tint)
    }
}

@Composable
@JvmName("IconTextButton")
fun VectorIconButton(icon: ImageVector, description: String, onClick: () -> Unit, tint: Color = Color(0xFF3F557B)) {
    MapButton(onClick) {
        Icon(imageVector = icon, contentDescription = description, tint = tint)
    }
}
