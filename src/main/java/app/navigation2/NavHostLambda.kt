package app.navigation2

import android.content.Context
import android.widget.Toast
import app.screens.NavArgumentConfig
import k2.A_2
import k2.y_2
import kotlin.jvm.internal.Ref
import m0.T_2

/**
 * The fields are untyped, and their meaning depends on caseIndex. Case 0 expects content factory,
 * action handler, nav controller and state. Case 1 expects a Context and three T_2 flags. Any
 * other index expects three FloatRef holders and one LongRef.
 * Case 0's nav graph is re-authored as the NavHost in com/valvivio/novuto/MainContainerScreen.kt,
 * with the same routes; this lowered form stays held out.
 */
class NavHostLambda(
    val first: Any,
    val second: Any,
    val third: Any,
    val fourth: Any,
    val caseIndex: Int
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (caseIndex) {
        0 -> {
            val builder = arg as y_2
            val state = fourth as T_2
            val contentFactory = first as Function1<*, *>
            val actionHandler = second as Function0<*>
            val navController = third as A_2
            val mainContent = MainRouteContent(actionHandler, contentFactory, navController, state)
            B.e_2.s(builder, "main", null, u0.a_2(1391240900, mainContent, true), 126)
            val freeRide = NavScreenLambda(navController, 2)
            B.e_2.s(builder, "free_ride", null, u0.a_2(74946029, freeRide, true), 126)
            val bleDebug = NavScreenLambda(navController, 3)
            B.e_2.s(builder, "ble_debug", null, u0.a_2(-962064372, bleDebug, true), 126)
            val routePlanningArguments = M0.c_2.C(
                arrayOf<k2.e_2>(
                    F2.G_2.F("origin_lat", NavArgumentConfig(7)),
                    F2.G_2.F("origin_lng", NavArgumentConfig(8)),
                    F2.G_2.F("dest_lat", NavArgumentConfig(9)),
                    F2.G_2.F("dest_lng", NavArgumentConfig(10)),
                    F2.G_2.F("dest_name", NavArgumentConfig(11)),
                    F2.G_2.F("dest_address", NavArgumentConfig(12))
                )
            )
            val routePlanning = NavScreenLambda(navController, 4)
            // All six parameters are optional query arguments, so "route_planning" followed by any
            // subset of them matches. The names must match the getString keys read in
            // NavScreenLambda case 4 and the query built in case 5.
            B.e_2.s(
                builder,
                "route_planning?origin_lat={origin_lat}&origin_lng={origin_lng}&dest_lat={dest_lat}&dest_lng={dest_lng}&dest_name={dest_name}&dest_address={dest_address}",
                routePlanningArguments, u0.a_2(-1999074773, routePlanning, true), 124
            )
            val siteSearch = NavScreenLambda(navController, 6)
            B.e_2.s(builder, "site_search", null, u0.a_2(1258882122, siteSearch, true), 126)
            val rideHistory = NavScreenLambda(navController, 7)
            B.e_2.s(builder, "ride_history", null, u0.a_2(221871721, rideHistory, true), 126)
            // rideId is a path segment, so a ride_detail route without an id does not match this
            // destination.
            val rideDetailArguments = M0.c_2.B(F2.G_2.F("rideId", NavArgumentConfig(13)))
            val rideDetail = NavScreenLambda(navController, 0)
            B.e_2.s(builder, "ride_detail/{rideId}", rideDetailArguments, u0.a_2(-815138680, rideDetail, true), 124)
            val rideDashboard = NavScreenLambda(navController, 1)
            B.e_2.s(builder, "ride_dashboard", null, u0.a_2(-1852149081, rideDashboard, true), 126)
            Unit
        }

        1 -> {
            val result = arg as Map<*, *>
            // Granted when at least one requested permission was allowed
            val anyGranted = result.values.any { it as Boolean }
            val flag = second as T_2
            flag.value = anyGranted
            // When nothing was granted, the other two flags are cleared as well, and a short toast
            // is shown (0 is Toast.LENGTH_SHORT).
            if (!(flag.value as Boolean)) {
                (third as T_2).value = false
                (fourth as T_2).value = false
                Toast.makeText(
                    first as Context,
                    "\u8bf7\u5148\u5141\u8bb8\u5b9a\u4f4d\u6743\u9650\u540e\u518d\u5f00\u59cb\u9a91\u884c",
                    0
                ).show()
            }
            Unit
        }

        else -> {
            // nanoTime readings only mean something as differences from another nanoTime reading,
            // never as wall-clock time.
            val offsetValue = D0.c_2.d((arg as D0.c_2).a)
            (first as Ref.FloatRef).element = offsetValue
            (second as Ref.FloatRef).element = 0.0f
            (third as Ref.FloatRef).element = 0.0f
            (fourth as Ref.LongRef).element = System.nanoTime()
            Unit
        }
    }
}
