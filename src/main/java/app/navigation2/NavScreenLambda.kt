package app.navigation2

import android.content.Context
import android.net.Uri
import androidx.lifecycle.X_2
import app.actions.ContextAction
import app.ble.debug.BleDebugScreen
import app.bridge3.RideRouteNavigation
import app.map.LatLngPoint
import app.navigation.RideRoute
import app.planning.RoutePlanningScreen
import app.ride.FreeRideScreen
import app.ride6.RideViewModel
import app.screens.NavControllerAction
import app.screens.RideDetailScreen
import app.ride.RideHistoryScreen
import app.search.SiteSearchScreen
import k2.A_2
import m0.p_2
import U0.W_2

/**
 * One class stands for several destinations. caseIndex picks the branch, and the four invoke
 * arguments mean different things per branch: case 5 takes name, address, latitude and longitude,
 * case 4 also reads the back stack entry from the second, and the others use only the composer in
 * the third.
 * The destinations are re-authored in com/valvivio/novuto/MainContainerScreen.kt (case 5 is its
 * site_search onSiteSelected, case 1 its ride_dashboard effect); this lowered form stays held out.
 */
class NavScreenLambda(
    val navController: A_2,
    val caseIndex: Int
) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?, third: Any?, fourth: Any?): Any? = when (caseIndex) {
        0 -> {
            val composer = third as p_2
            RideDetailScreen(navController, null, composer, 0)
            Unit
        }
        1 -> {
            val composer = third as p_2
            val context = composer.m(W_2.b) as Context
            composer.Z(-1633490746)
            val changed = composer.i(context) or composer.i(navController)
            var effect = composer.P()
            // The effect is rebuilt when the context or navController changed, or when the slot
            // still holds the m0.l_2.a marker on first composition.
            if (changed || effect === m0.l_2.a) {
                effect = RideDashboardEffect(context, navController, null)
                composer.l0(effect)
            }
            composer.t(false)
            m0.q_2.d(effect as Function2<*, *, *>, Unit, composer)
            Unit
        }
        2 -> {
            val composer = third as p_2
            composer.Z(1849434622)
            var rememberedEntry = composer.P()
            val empty = m0.l_2.a
            var route: RideRoute? = null
            if (rememberedEntry === empty) {
                // Last back stack entry whose destination matches the "main" route
                val backQueue = navController.g
                val iterator = backQueue.listIterator(backQueue.a())
                var found: k2.k_2? = null
                while (iterator.hasPrevious()) {
                    val candidate = iterator.previous() as k2.k_2
                    if (candidate.b.d(candidate.a(), "main")) {
                        found = candidate
                        break
                    }
                }
                // The free-ride screen takes its RideViewModel from the "main" entry, so it cannot
                // be built without that entry on the back stack.
                if (found == null) {
                    throw IllegalArgumentException(
                        "No destination with route main is on the NavController's back stack. The current destination is "
                                + navController.f()
                    )
                }
                // This runs only while the slot is empty, so later recompositions keep this entry
                // even if the back stack changes.
                rememberedEntry = found
                composer.l0(rememberedEntry)
            }
            val mainEntry = rememberedEntry as k2.k_2
            composer.t(false)
            composer.Z(1890788296)
            val owner = W4.d_2.m(mainEntry, composer)
            composer.Z(1729797275)
            val extras = if (mainEntry is androidx.lifecycle.j_2) mainEntry.defaultViewModelCreationExtras
            else f2.a_2.b
            val viewModel = W4.l_2.M(RideViewModel::class.java, mainEntry, owner, extras, composer) as RideViewModel
            composer.t(false)
            composer.t(false)
            val context = composer.m(W_2.b) as Context
            composer.Z(1849434622)
            var rememberedRoute = composer.P()
            if (rememberedRoute === empty) {
                // The key "routeRideNavigation" must match the one NavActionLambda writes before
                // navigating to "free_ride".
                val previousEntry = navController.h()
                if (previousEntry != null) {
                    val savedState = previousEntry.k.value as X_2?
                    if (savedState != null) {
                        val navigation = savedState.b("routeRideNavigation") as RideRouteNavigation?
                        if (navigation != null) {
                            // Points are copied into LatLngPoint one by one, and empty lists stay
                            // empty.
                            val polylinePoints = navigation.polylinePoints.map { LatLngPoint(it.latitude, it.longitude) }
                            val waypoints = navigation.waypoints.map { LatLngPoint(it.latitude, it.longitude) }
                            route = RideRoute(
                                navigation.name,
                                navigation.startLat,
                                navigation.startLng,
                                navigation.endLat,
                                navigation.endLng,
                                polylinePoints,
                                waypoints,
                                navigation.destinationName,
                                navigation.estimatedDuration
                            )
                        }
                    }
                }
                // A null route is remembered too. The lookup is not repeated on recomposition,
                // since null no longer equals the empty marker.
                composer.l0(route)
                rememberedRoute = route
            }
            val rideRoute = rememberedRoute as RideRoute?
            var rememberedCalibration = Z0.q_2.l(composer, false, 1849434622)
            if (rememberedCalibration === empty) {
                val previousEntry = navController.h()
                val savedState = previousEntry?.k?.value as X_2?
                rememberedCalibration = if (previousEntry != null && savedState != null) {
                    // Comparing with == true makes a missing key or a non-Boolean value read as
                    // false.
                    savedState.b("openPostureCalibration") == true
                } else {
                    false
                }
                composer.l0(rememberedCalibration)
            }
            val openPostureCalibration = rememberedCalibration as Boolean
            composer.t(false)
            composer.Z(5004770)
            val navChanged = composer.i(navController)
            var onOpenDevice = composer.P()
            // Each callback is rebuilt only when a value it captures changes. Otherwise the same
            // instance is passed to FreeRideScreen again.
            if (navChanged || onOpenDevice === empty) {
                onOpenDevice = NavActionLambda(navController, 0)
                composer.l0(onOpenDevice)
            }
            composer.t(false)
            composer.Z(-1633490746)
            val viewModelChanged = composer.i(viewModel) or composer.i(navController)
            var onViewModelAction = composer.P()
            if (viewModelChanged || onViewModelAction === empty) {
                onViewModelAction = ViewModelNavAction(viewModel, navController, 1)
                composer.l0(onViewModelAction)
            }
            composer.t(false)
            composer.Z(5004770)
            val contextChanged = composer.i(context)
            var firstContextAction = composer.P()
            if (contextChanged || firstContextAction === empty) {
                firstContextAction = ContextAction(context, 1)
                composer.l0(firstContextAction)
            }
            composer.t(false)
            composer.Z(5004770)
            val contextChangedAgain = composer.i(context)
            var secondContextAction = composer.P()
            if (contextChangedAgain || secondContextAction === empty) {
                // This has the same context as the previous action but a different case index, so
                // it needs its own slot.
                secondContextAction = ContextAction(context, 2)
                composer.l0(secondContextAction)
            }
            composer.t(false)
            FreeRideScreen(
                navController,
                rideRoute,
                openPostureCalibration,
                onOpenDevice as Function1<*, *>,
                onViewModelAction as Function0<*>,
                firstContextAction as Function0<*>,
                secondContextAction as Function0<*>,
                viewModel,
                composer,
                16777664
            )
            Unit
        }
        3 -> {
            val composer = third as p_2
            composer.Z(5004770)
            val changed = composer.i(navController)
            var onBack = composer.P()
            if (changed || onBack === m0.l_2.a) {
                onBack = NavControllerAction(navController, 5)
                composer.l0(onBack)
            }
            composer.t(false)
            BleDebugScreen(onBack as Function0<*>, null, composer, 0)
            Unit
        }
        4 -> {
            val backStackEntry = second as k2.k_2
            val composer = third as p_2
            // Arguments arrive as strings. A missing or unparsable number becomes null instead of
            // failing, so "abc" gives null.
            val originLat = backStackEntry.a()?.getString("origin_lat")?.toDoubleOrNull()
            val originLng = backStackEntry.a()?.getString("origin_lng")?.toDoubleOrNull()
            val destLat = backStackEntry.a()?.getString("dest_lat")?.toDoubleOrNull()
            val destLng = backStackEntry.a()?.getString("dest_lng")?.toDoubleOrNull()
            val destName = backStackEntry.a()?.getString("dest_name")
            val destAddress = backStackEntry.a()?.getString("dest_address")
            RoutePlanningScreen(
                navController, originLat, originLng, destLat, destLng, destName, destAddress, null, composer, 0
            )
            Unit
        }
        5 -> {
            val destName = first as String?
            val destAddress = second as String?
            val destLat = third as Double
            val destLng = fourth as Double
            // This builds the query for the route_planning pattern. For example, name "Park Gate"
            // at 31.2, 121.5 gives "?dest_lat=31.2&dest_lng=121.5&dest_name=Park%20Gate". Origin
            // parameters are never added here.
            val builder = StringBuilder("?dest_lat=")
            builder.append(destLat)
            builder.append("&dest_lng=")
            builder.append(destLng)
            // A null or blank name or address is left out of the query entirely. Uri.encode
            // escapes "&" and "=" so they cannot split parameters.
            if (destName != null && !destName.isBlank()) {
                builder.append("&dest_name=")
                builder.append(Uri.encode(destName))
            }
            if (destAddress != null && !destAddress.isBlank()) {
                builder.append("&dest_address=")
                builder.append(Uri.encode(destAddress))
            }
            val query = builder.toString()
            navController.l()
            A_2.k(navController, "route_planning" + query, null, 6)
            Unit
        }
        6 -> {
            val composer = third as p_2
            composer.Z(5004770)
            val changed = composer.i(navController)
            var onBack = composer.P()
            val empty = m0.l_2.a
            if (changed || onBack === empty) {
                onBack = NavControllerAction(navController, 4)
                composer.l0(onBack)
            }
            composer.t(false)
            composer.Z(5004770)
            val changedAgain = composer.i(navController)
            var onSiteSelected = composer.P()
            if (changedAgain || onSiteSelected === empty) {
                // The selection callback is this class with case 5, so SiteSearchScreen must pass
                // name, address, latitude and longitude in that order.
                onSiteSelected = NavScreenLambda(navController, 5)
                composer.l0(onSiteSelected)
            }
            composer.t(false)
            SiteSearchScreen(onBack as Function0<*>, onSiteSelected as Function4<*, *, *, *, *>, null, composer, 0)
            Unit
        }
        else -> {
            val composer = third as p_2
            RideHistoryScreen(navController, null, composer, 0)
            Unit
        }
    }
}
