package app.navigation2

import android.net.Uri
import androidx.lifecycle.X_2
import app.bridge3.RideRouteNavigation
import k2.A_2

class NavActionLambda(
    val navController: A_2,
    val caseIndex: Int
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (caseIndex) {
        0 -> {
            // Encoding the serial keeps a "/" inside it from adding a path segment to the link.
            val deviceSn = arg as String
            DeepLinkRouter.links.post("/device/" + Uri.encode(deviceSn))
            navController.l()
            Unit
        }
        else -> {
            val routeRideNavigation = arg as RideRouteNavigation?
            if (routeRideNavigation == null) {
                A_2.k(navController, "free_ride", null, 6)
            } else {
                // With no entry or no saved state, navigation still happens, but the free-ride
                // screen then finds no route. A null argument never stores anything.
                val entry = navController.g.j() as k2.k_2?
                if (entry != null) {
                    val state = entry.k.value as X_2?
                    state?.c(routeRideNavigation, "routeRideNavigation")
                }
                A_2.k(navController, "free_ride", null, 6)
            }
            Unit
        }
    }
}
