/*
 * Wraps one GeoPoint sample as a navigation event; equality and hash code come from that sample
 * alone.
 */
package app.navigation

import app.map.GeoPoint

class LocationUpdate(val sample: GeoPoint) : NavEvent {

    override fun toString(): String {
        return "Location(sample=$sample)"
    }

    override fun hashCode(): Int {
        return sample.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocationUpdate) return false

        if (sample != other.sample) return false

        return true
    }
}
