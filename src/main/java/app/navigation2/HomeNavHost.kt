package app.navigation2

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavHostController

/**
 * The home scaffold's content (CalibrationRecoveryScreen): the shell's nav graph inside the
 * scaffold's padding, with the deep link [screenState] handed to the main destination.
 */
@Composable
fun HomeNavHost(
    navController: NavHostController,
    screenState: String?,
    innerPadding: PaddingValues,
    onBack: (String) -> Unit,
    content: () -> Unit,
) {
    val state = rememberUpdatedState(screenState)
    val paddedContent = remember(content, onBack, navController, state) { PaddedContentLambda(content, onBack, navController, state) }
    paddedContent.Content(innerPadding)
}
