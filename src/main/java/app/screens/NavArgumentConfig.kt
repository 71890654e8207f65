package app.screens

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType

/**
 * The nav graph's argument settings (NavHostLambda case 0), chosen by [kind]: 7 to 12 are
 * route_planning's optional query arguments (strings that may be absent), 13 is ride_detail's
 * rideId path segment.
 */
class NavArgumentConfig(val kind: Int) : (NavArgumentBuilder) -> Unit {
    override fun invoke(builder: NavArgumentBuilder) {
        builder.type = NavType.StringType
        if (kind != 13) {
            builder.nullable = true
            builder.defaultValue = null
        }
    }
}
