/*
 * Provides two navigation callbacks behind one function type, chosen by caseIndex. Case 0 takes a
 * device serial, publishes a "/device/" hash route with the serial URL-encoded, then pops the back
 * stack. Any other index takes an optional RideRouteNavigation and opens free_ride.
 */
package app.navigation2

import android.net.Uri
import app.bridge3.RideRouteNavigation
import androidx.navigation.NavHostController

class NavActionLambda(
    val navController: NavHostController,
    val caseIndex: Int
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (caseIndex) {
        0 -> {
            val deviceSn = arg as String
            RouteHandler.hashRouteFlow.value = "/device/" + Uri.encode(deviceSn)
            navController.popBackStack()
            Unit
        }
        else -> {
            val routeRideNavigation = arg as RideRouteNavigation?
            if (routeRideNavigation == null) {
                navController.navigate("free_ride")
            } else {
                val entry = navController.currentBackStackEntry
                if (entry != null) {
                    // The free_ride screen reads this key from its previousBackStackEntry, which
                    // is this entry once navigate runs.
                    entry.savedStateHandle["routeRideNavigation"] = routeRideNavigation
                }
                navController.navigate("free_ride")
            }
            Unit
        }
    }
}
