package com.valvivio.novuto

import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.bridge3.AppBridgeHandler
import app.bridge3.ExternalUrlOpener
import app.bridge3.MainViewModel
import app.bridge3.WebViewTab
import app.dialog.NavigationAction
import app.navigation2.NavActionLambda
import app.net.LambdaDispatcher
import app.ride.DeferredActionInvoker
import app.webbridge.BridgeRegistry
import app.webbridge.FileChooser

/** Pages of the local H5 app that open in their own WebView screen ([navigateToWebView]). */
object H5Urls {
    /** The origin the shell's tab pages load from (MainViewModel.baseUrl). */
    const val base = "https://appassets.androidplatform.net/"

    /**
     * The mall page. Its hash route is not in the tree; "#/mall" follows the tabs' "#/<tab>"
     * form.
     */
    const val mall = base + "#/mall"
}

/** What the WebView screen loads. */
data class H5UrlArgs(val url: String)

/** Route of the WebView screen; both arguments travel URI-encoded in the query. */
const val WEB_VIEW_ROUTE = "webview?title={title}&url={url}"

/** Opens [urlArgs] in the WebView screen, under [title]. */
fun NavController.navigateToWebView(title: String, urlArgs: H5UrlArgs) {
    navigate("webview?title=" + Uri.encode(title) + "&url=" + Uri.encode(urlArgs.url))
}

/**
 * The WebView screen's destination in the shell's graph (beside NavHostLambda's). The page gets the
 * bridge modules the tab pages have, on a registry of its own so that native events for it do not
 * replace a tab page's callback. MainShell gives the home tab the homeBridge registry.
 */
fun NavGraphBuilder.webViewDestination(navController: NavHostController) {
    composable(
        WEB_VIEW_ROUTE,
        arguments = listOf(
            navArgument("title") { type = NavType.StringType; defaultValue = "" },
            navArgument("url") { type = NavType.StringType; defaultValue = H5Urls.base },
        ),
    ) { entry ->
        val mainEntry = remember(entry) { navController.getBackStackEntry("main") }
        val shell: MainViewModel = hiltViewModel(mainEntry)
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // "nav" acts on this screen's controller and scope: the shell's own, registered by MainShell
        // (RegisterNavCoroutine), ends with the shell's scope and a recreated shell's controller.
        val bridge = remember(shell) {
            BridgeRegistry().apply {
                handlers.putAll(shell.homeBridge.handlers)
                register(
                    "nav",
                    AppBridgeHandler(
                        shell,
                        NavigationAction(ctx, 5)::invoke,
                        NavActionLambda(navController, 1)::invoke,
                        DeferredActionInvoker(navController, 7)::invoke,
                        ExternalUrlOpener(scope, ctx),
                    ),
                )
            }
        }
        H5WebViewScreen(
            title = entry.arguments?.getString("title").orEmpty(),
            url = entry.arguments?.getString("url") ?: H5Urls.base,
            bridge = bridge,
            onBack = { navController.popBackStack() },
        )
    }
}

/**
 * One H5 page under a title bar. Back goes through the page's history first, then leaves the
 * screen. The page loads [url] as given and reaches the bridge through [bridge].
 */
@Composable
fun H5WebViewScreen(title: String, url: String, bridge: BridgeRegistry, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val webView = remember { mutableStateOf<WebView?>(null) }
    // The page's file chooser picks through this screen while it shows, as MainShell's tabs do.
    val chooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> LambdaDispatcher(3)(result) }
    DisposableEffect(chooserLauncher) {
        val release = FileChooser.host(chooserLauncher)
        onDispose { release() }
    }
    // The keyboard height reaches the page as MainShell hands it to the tabs' pages.
    val density = LocalDensity.current
    val imeBottomDp = (WindowInsets.ime.getBottom(density) / density.density).toInt()
    LaunchedEffect(imeBottomDp, webView.value) {
        webView.value?.evaluateJavascript("document.documentElement.style.setProperty('--ime-bottom', '${imeBottomDp}px')", null)
    }
    BackHandler {
        val page = webView.value
        if (page != null && page.canGoBack()) page.goBack() else onBack()
    }
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
            }
            Text(title, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            WebViewTab(
                visible = true,
                baseUrl = url,
                bridge = bridge,
                scope = scope,
                hashRoute = "",
                testTag = "webview_page",
                isRoot = false,
                onPageReady = {},
                onWebViewCreated = { webView.value = it },
                onWebViewReleased = { if (webView.value === it) webView.value = null },
            )
        }
    }
}
