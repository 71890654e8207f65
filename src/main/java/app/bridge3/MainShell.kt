/*
 * Keeps one full-size WebView alive for each tab the user has visited and stacks them in a Box,
 * showing only the selected one through z-index and alpha, so hidden tabs keep their page and
 * scroll state. MainShell reads the tab state from MainViewModel and records which tabs were
 * visited. Each visited tab gets a WebViewTab, whose callbacks register its WebView in a local
 * map, in the view model's tabPages, and in the current and home holders. Effects then act on
 * those WebViews: they reset a reselected tab to its root, start Google sign-in, pass on the
 * keyboard height, load deep-link routes and follow the lifecycle. isMyRoutesFromRide separately
 * parses a URL's hash route.
 */
package app.bridge3

import android.annotation.SuppressLint
import android.app.Activity
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.net.LambdaDispatcher
import app.web.AssetRouter
import app.web.LocalAssetHandler
import app.web.PathRoute
import app.webbridge.BridgeChromeClient
import app.webbridge.BridgeRegistry
import app.webbridge.BridgeWebViewClient
import app.webbridge.FileChooser
import app.webbridge.attach
import kotlinx.coroutines.CoroutineScope

private val ShellBackground = Color(0xFFEAF3FF)
private val LoadingIndicatorColor = Color(0xFF0068FF)

/**
 * MainShell — one WebView per visited tab (except RIDE), kept alive and
 * shown or hidden through z-index and alpha.
 */
@Composable
fun MainShell(
    navController: androidx.navigation.NavHostController,
    startGoogleWebClientId: String?,
    onStartGoogleConsumed: (String) -> Unit,
    hashRoute: String?,
    onHashRouteLoaded: (String) -> Unit,
    viewModel: MainViewModel = viewModel()
) {
    val state by viewModel.tabState.collectAsState()
    val selectedTab = state.selectedTab
    val lifecycleOwner = LocalLifecycleOwner.current
    val ctx = LocalContext.current

    // Live WebView per tab, filled by onWebViewCreated and emptied by onWebViewReleased; it is not
    // saved, so after recreation it refills as the views are rebuilt or reattached.
    val webViews = remember { mutableMapOf<TabItem, WebView>() }
    // The WebView most recently created or reattached, which is not necessarily the selected
    // tab's; the sign-in effect waits until it is non-null.
    val currentWebView = remember { mutableStateOf<WebView?>(null) }
    val lastBackPressAt = remember { mutableLongStateOf(0L) }
    // Saved with the main destination, as the tabs' pages are (MainViewModel.tabPages): back from a
    // pushed route, they are as they were.
    val allTabsVisited = rememberSaveable { mutableStateOf(setOf(TabItem.HOME)) }
    // Stays true until the home page reports ready; it is saved so the overlay does not return
    // after recreation.
    val initialHomeLoading = rememberSaveable { mutableStateOf(true) }
    // Tabs whose first selection has already been handled; the first selection only records the
    // tab here, because its new WebView loads its root route itself.
    val loadedOncePerTab = rememberSaveable { mutableSetOf(TabItem.HOME) }
    // The (epoch, tab) pair that the root-reset effect last acted on.
    val tabRootShown = rememberSaveable { mutableStateOf<Pair<Long, TabItem>?>(null) }

    // The pages' file chooser (BridgeChromeClient) starts its picker through this launcher and
    // gets the picked URIs back (LambdaDispatcher kind 3: a multiple pick's clip data too); a
    // cancelled pick answers null.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> LambdaDispatcher(3)(result) }
    // The function returned by FileChooser.host is called when the launcher changes or the shell
    // leaves composition.
    DisposableEffect(permissionLauncher) {
        val release = FileChooser.host(permissionLauncher)
        onDispose { release() }
    }

    LaunchedEffect(selectedTab) {
        // Adding the tab is what makes the Box compose a WebViewTab for it; adding a tab already
        // in the set changes nothing.
        allTabsVisited.value = allTabsVisited.value + selectedTab
    }

    // Example at epoch 0: the first selection of PROFILE stores (0, PROFILE), records PROFILE and
    // returns. Selecting HOME afterwards sets HOME's hash to its root. A bumped epoch reruns this
    // effect even when the same tab stays selected.
    LaunchedEffect(state.tabRootResetEpoch, selectedTab) {
        // Back from a pushed route, the selection already handled is not handled again.
        if (tabRootShown.value == state.tabRootResetEpoch to selectedTab) return@LaunchedEffect
        tabRootShown.value = state.tabRootResetEpoch to selectedTab
        if (selectedTab !in loadedOncePerTab) {
            loadedOncePerTab.add(selectedTab)
            return@LaunchedEffect
        }
        // A tab without a route is left as it is; if the tab has no WebView yet, the safe call
        // skips the script.
        val root = TabItem.route(selectedTab) ?: return@LaunchedEffect
        webViews[selectedTab]?.evaluateJavascript("window.location.hash = '#$root'", null)
    }

    // Reruns when a client id arrives or the current WebView changes; the id is reported as
    // consumed only after sign-in has started with a WebView.
    LaunchedEffect(startGoogleWebClientId, currentWebView.value) {
        val clientId = startGoogleWebClientId ?: return@LaunchedEffect
        val webView = currentWebView.value ?: return@LaunchedEffect
        viewModel.startGoogleSignIn(webView, clientId)
        onStartGoogleConsumed(clientId)
    }

    // Keyboard height in dp, forwarded to the web pages.
    val density = LocalDensity.current
    // Converts the inset from pixels to dp: 840 px at density 2.625 gives 320.
    val imeBottomDp = (WindowInsets.ime.getBottom(density) / density.density).toInt()
    // Also keyed on the selected tab and on the visited set, so WebViews created later receive the
    // current value too.
    LaunchedEffect(imeBottomDp, selectedTab, allTabsVisited.value) {
        webViews.values.forEach { webView ->
            webView.evaluateJavascript(
                "document.documentElement.style.setProperty('--ime-bottom', '${imeBottomDp}px')",
                null
            )
        }
    }

    LaunchedEffect(Unit) {
        viewModel.observeShellEvents(ctx, navController)
    }

    // A deep link's hash route (RouteHandler, from the intent) opens in the home tab's WebView and
    // is then handed to onHashRouteLoaded, which consumes it, so the same route can arrive again.
    val homeWebView = remember { mutableStateOf<WebView?>(null) }
    // Keyed on the route and on the home WebView, so a route that arrives before the home WebView
    // exists runs once that WebView is attached.
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(
        hashRoute, homeWebView.value,
        block = LoadPageCoroutine(hashRoute, viewModel, { route: String ->
            // The home tab now shows the link: the switch to it does not set its root back over it.
            tabRootShown.value = viewModel.tabState.value.tabRootResetEpoch to TabItem.HOME
            onHashRouteLoaded(route)
        }, homeWebView, null) as suspend CoroutineScope.() -> Unit
    )

    BackHandler {
        val webView = webViews[selectedTab]
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else if (!navController.navigateUp()) {
            lastBackPressAt.longValue = SystemClock.elapsedRealtime()
            (ctx as? Activity)?.moveTaskToBack(true)
        }
    }

    // Pauses and resumes every kept WebView together with the host lifecycle; the observer is
    // removed when the owner changes or the shell is disposed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> webViews.values.forEach { it.onResume() }
                Lifecycle.Event.ON_PAUSE -> webViews.values.forEach { it.onPause() }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(modifier = Modifier.fillMaxSize().background(ShellBackground)) {
        // The order of TabItem.entries, not the order of visits, fixes the composition order; RIDE
        // never gets a WebView.
        val orderedTabs = TabItem.entries.filter { it != TabItem.RIDE && it in allTabsVisited.value }

        orderedTabs.forEach { tab ->
            key(tab) {
                val visible = selectedTab == tab
                val realRegistry = when (tab) {
                    TabItem.HOME -> viewModel.homeBridge
                    TabItem.PROFILE -> viewModel.profileBridge
                    // Unreachable, because RIDE is filtered out of orderedTabs.
                    TabItem.RIDE -> throw IllegalStateException("RIDE tab has no bridge, it's a native navigation")
                    TabItem.ROUTE -> viewModel.routeBridge
                    TabItem.DATA -> viewModel.dataBridge
                }
                val scope = viewModel.viewModelScope
                val hashRoute = requireNotNull(TabItem.route(tab)?.let { "#$it" }) {
                    "RIDE should be filtered out before WebViewSlot"
                }
                val testTag = "webview_" + tab.name.lowercase()

                WebViewTab(
                    visible = visible,
                    baseUrl = viewModel.baseUrl,
                    bridge = realRegistry,
                    scope = scope,
                    hashRoute = hashRoute,
                    testTag = testTag,
                    isRoot = tab == TabItem.HOME,
                    onPageReady = {
                        if (tab == TabItem.HOME) initialHomeLoading.value = false
                    },
                    onWebViewCreated = { webView ->
                        viewModel.tabPages[tab] = webView
                        webViews[tab] = webView
                        currentWebView.value = webView
                        if (tab == TabItem.HOME) homeWebView.value = webView
                    },
                    onWebViewReleased = { webView ->
                        webViews.remove(tab)
                        if (currentWebView.value === webView) currentWebView.value = null
                        if (homeWebView.value === webView) homeWebView.value = null
                    },
                    // The tab's page from before (same activity), shown again as it was.
                    keptWebView = viewModel.tabPages[tab]?.takeIf { it.context === ctx },
                )
            }
        }

        // Shown only while the home page has not reported ready and HOME is selected.
        if (initialHomeLoading.value && selectedTab == TabItem.HOME) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ShellBackground)
                    .testTag("home_loading_overlay"),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = LoadingIndicatorColor)
            }
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewTab(
    visible: Boolean,
    baseUrl: String,
    bridge: BridgeRegistry,
    scope: CoroutineScope,
    hashRoute: String,
    testTag: String,
    isRoot: Boolean,
    onPageReady: (String) -> Unit,
    onWebViewCreated: (WebView) -> Unit,
    keptWebView: WebView? = null,
    onWebViewReleased: (WebView) -> Unit
) {
    // The visible tab gets z-index 1 and full opacity; hidden tabs stay in the layout with z-index
    // 0 and alpha 0.
    val alpha = if (visible) 1f else 0f
    val zIndex = if (visible) 1f else 0f
    val modifier = Modifier.fillMaxSize().zIndex(zIndex).alpha(alpha).testTag(testTag)

    AndroidView(
        factory = { context ->
            // A kept page leaves the holder it was shown in before; it is set up and loaded already.
            keptWebView?.also { webView ->
                (webView.parent as? ViewGroup)?.removeView(webView)
                // A reattached page is reported through the same callback as a new one, so the
                // maps and holders point at it again.
                onWebViewCreated(webView)
            } ?:
            WebView(context).also { webView ->
                webView.settings.javaScriptEnabled = true
                // The bridge is attached before loadUrl, so it is already in place when the page
                // starts loading.
                val webBridge = bridge.attach(webView, scope, isRoot)
                webView.webChromeClient = BridgeChromeClient()
                // Pages come from the app's assets at https://appassets.androidplatform.net/.
                val assets = AssetRouter(arrayListOf(PathRoute("/", LocalAssetHandler(context))))
                // The ready callback may receive a null URL; it is then passed on as an empty
                // string.
                webView.webViewClient = BridgeWebViewClient(assets, null, webBridge, { _: Any?, url: Any? ->
                    onPageReady((url as String?).orEmpty())
                })
                // The tab's route is joined straight onto baseUrl, so the page opens directly at
                // that tab's hash route.
                webView.loadUrl(baseUrl + hashRoute)
                onWebViewCreated(webView)
            }
        },
        modifier = modifier,
        onReset = null,
        onRelease = { webView -> onWebViewReleased(webView) },
        update = { webView -> if (visible) webView.onResume() else webView.onPause() }
    )
}

/**
 * True iff the hash route of the raw URL is /my-routes with a
 * from=ride query parameter.
 */
internal fun isMyRoutesFromRide(rawCurrentUrl: String?): Boolean {
    // Null, empty or blank input is never a match.
    if (rawCurrentUrl.isNullOrBlank()) return false
    // Hash route: "https://app.example/#/my-routes?from=ride"
    //   → "/my-routes?from=ride"
    val hashRoute = rawCurrentUrl.substringAfter('#', rawCurrentUrl).trimStart('#')
    val path = hashRoute.substringBefore('?')
    if (path != "/my-routes") return false
    val qs = hashRoute.substringAfter('?', "")
    // Each parameter must match exactly: "from=rides" and "from=RIDE" fail, and an empty query
    // splits to [""], which fails too.
    return qs.split('&').any { it == "from=ride" }
}
