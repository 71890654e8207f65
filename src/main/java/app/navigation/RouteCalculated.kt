/*
 * Navigation event carrying a calculated route's points and whether it resulted from a reroute.
 */
package app.navigation

class RouteCalculated(val points: List<RoutePoint>, val rerouted: Boolean) : NavEvent {

    override fun toString(): String {
        return "RouteCalculated(points=$points, rerouted=$rerouted)"
    }

    override fun hashCode(): Int {
        var result = points.hashCode()
        result = 31 * result + rerouted.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RouteCalculated) return false

        // Lists compare element by element, so two routes with equal points in the same order and
        // the same flag are equal.
        if (points != other.points) return false
        if (rerouted != other.rerouted) return false

        return true
    }
}
