/*
 * Supplies three unrelated callbacks behind one function type, casting the four constructor fields
 * anew in each branch. Branch 0 fills a NavGraphBuilder with the native destinations, pairing each
 * route with a NavScreenLambda screen index. Branch 1 turns a permission result map into Boolean
 * state flags and a toast. The remaining branch records an Offset's x and a timestamp into shared
 * Ref holders.
 */
package app.navigation2

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.screens.NavArgumentConfig
import kotlin.jvm.internal.Ref

/**
 * The fields are untyped, and their meaning depends on caseIndex. Case 0 expects content factory,
 * action handler, nav controller and state, and builds the shell's nav graph (the NavHost of
 * HomeNavHost). Case 1 expects a Context and three MutableState flags. Any other index expects
 * three FloatRef holders and one LongRef.
 */
class NavHostLambda(
    val first: Any,
    val second: Any,
    val third: Any,
    val fourth: Any,
    val caseIndex: Int
) : (Any?) -> Any? {
    /**
     * A field that does not match the chosen branch fails its cast with ClassCastException when
     * the branch runs, not at construction.
     */
    override fun invoke(arg: Any?): Any? = when (caseIndex) {
        0 -> {
            val builder = arg as NavGraphBuilder
            @Suppress("UNCHECKED_CAST")
            val state = fourth as State<String?>
            @Suppress("UNCHECKED_CAST")
            val contentFactory = first as (String) -> Unit
            @Suppress("UNCHECKED_CAST")
            val actionHandler = second as () -> Unit
            val navController = third as NavHostController
            val mainContent = MainRouteContent(actionHandler, contentFactory, navController, state)
            builder.composable("main") { mainContent.Content() }
            // The index picks the NavScreenLambda.Content branch. Index 5 is not registered, since
            // that instance serves as the site-search selection callback. Index 7 reaches
            // Content's else branch.
            val freeRide = NavScreenLambda(navController, 2)
            builder.composable("free_ride") { freeRide.Content(it) }
            val bleDebug = NavScreenLambda(navController, 3)
            builder.composable("ble_debug") { bleDebug.Content(it) }
            // All six are query arguments, so any subset may be present; NavScreenLambda.invoke
            // sends only dest_lat and dest_lng, plus name and address when they are non-blank.
            val routePlanningArguments = listOf(
                navArgument("origin_lat", NavArgumentConfig(7)),
                navArgument("origin_lng", NavArgumentConfig(8)),
                navArgument("dest_lat", NavArgumentConfig(9)),
                navArgument("dest_lng", NavArgumentConfig(10)),
                navArgument("dest_name", NavArgumentConfig(11)),
                navArgument("dest_address", NavArgumentConfig(12))
            )
            val routePlanning = NavScreenLambda(navController, 4)
            // Navigating to "route_planning?dest_lat=1.0&dest_lng=2.0" matches this pattern, and
            // the absent origin values reach the screen as missing arguments.
            builder.composable(
                "route_planning?origin_lat={origin_lat}&origin_lng={origin_lng}&dest_lat={dest_lat}&dest_lng={dest_lng}&dest_name={dest_name}&dest_address={dest_address}",
                routePlanningArguments
            ) { routePlanning.Content(it) }
            val siteSearch = NavScreenLambda(navController, 6)
            builder.composable("site_search") { siteSearch.Content(it) }
            val rideHistory = NavScreenLambda(navController, 7)
            builder.composable("ride_history") { rideHistory.Content(it) }
            // rideId is a path segment, so "ride_detail" without it does not match this route.
            val rideDetailArguments = listOf(navArgument("rideId", NavArgumentConfig(13)))
            val rideDetail = NavScreenLambda(navController, 0)
            builder.composable("ride_detail/{rideId}", rideDetailArguments) { rideDetail.Content(it) }
            val rideDashboard = NavScreenLambda(navController, 1)
            builder.composable("ride_dashboard") { rideDashboard.Content(it) }
            Unit
        }

        1 -> {
            // Each value must be a Boolean or the cast inside any() throws. For example, entries
            // false and true give anyGranted = true, so nothing else happens. An empty map gives
            // false.
            val result = arg as Map<*, *>
            // Granted when at least one requested permission was allowed
            val anyGranted = result.values.any { it as Boolean }
            @Suppress("UNCHECKED_CAST")
            val flag = second as MutableState<Boolean>
            flag.value = anyGranted
            // Reads back the value just stored, so this tests anyGranted.
            if (!(flag.value as Boolean)) {
                @Suppress("UNCHECKED_CAST")
                (third as MutableState<Boolean>).value = false
                @Suppress("UNCHECKED_CAST")
                (fourth as MutableState<Boolean>).value = false
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(
                    first as Context,
                    "\u8bf7\u5148\u5141\u8bb8\u5b9a\u4f4d\u6743\u9650\u540e\u518d\u5f00\u59cb\u9a91\u884c",
                    0
                ).show()
            }
            Unit
        }

        else -> {
            // Only x is kept; y is dropped. The second and third holders are reset to zero, and
            // the fourth gets a monotonic timestamp in nanoseconds.
            val offsetValue = (arg as Offset).x
            (first as Ref.FloatRef).element = offsetValue
            (second as Ref.FloatRef).element = 0.0f
            (third as Ref.FloatRef).element = 0.0f
            (fourth as Ref.LongRef).element = System.nanoTime()
            Unit
        }
    }
}
