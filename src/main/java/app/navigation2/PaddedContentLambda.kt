/*
 * Hosts the navigation graph that starts at "main", filling it with the native destinations from a
 * case-0 NavHostLambda and then the web view destination.
 */
package app.navigation2

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.valvivio.novuto.webViewDestination

/**
 * Lays out the navigation host inside the padding it is given.
 */
class PaddedContentLambda(
    val actionHandler: Function0<*>,
    val contentFactory: Function1<*, *>,
    val navController: NavHostController,
    state: State<String?>
) {
    val state: State<String?> = state

    @Composable
    fun Content(paddingValues: PaddingValues) {
        val modifier = Modifier.padding(paddingValues)
        // Keyed on all four inputs, so the graph lambda is rebuilt only when one of them changes.
        // Argument order matters: NavHostLambda case 0 casts its first field to the content
        // factory and its second to the action handler.
        val rideActionDispatcher = remember(contentFactory, actionHandler, navController, state) {
            NavHostLambda(
                contentFactory,
                actionHandler,
                navController,
                state,
                0
            )
        }
        NavHost(navController, "main", modifier) {
            // Passing the builder as the argument runs branch 0, which registers the native
            // routes.
            rideActionDispatcher(this)
            // The page the mall entry (navigateToWebView) opens.
            webViewDestination(navController)
        }
    }
}
