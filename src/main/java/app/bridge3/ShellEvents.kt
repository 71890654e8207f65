package app.bridge3

import android.content.Context
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope

/**
 * Run by MainShell once it is composed: registers the "nav" handler on the four tab bridges (see
 * [RegisterNavCoroutine]), with actions that use [context] and [navController]. Their actions
 * (nav.openUrl) launch in this scope, so it stays open while the shell is shown.
 */
suspend fun MainViewModel.observeShellEvents(context: Context, navController: NavHostController) {
    coroutineScope {
        @Suppress("UNCHECKED_CAST")
        (RegisterNavCoroutine(this@observeShellEvents, context, navController, null) as suspend CoroutineScope.() -> Unit)(this)
        awaitCancellation()
    }
}
