/*
 * Carries the guidance text for one maneuver, its route anchor state and an optional icon as a
 * navigation event, with hand-written toString, hashing and equality that cover all four
 * properties.
 */
package app.navigation

import android.graphics.Bitmap

/**
 * Guidance text for a maneuver; [shouldSpeak] is always false.
 */
class Guidance(val text: String, val maneuver: RouteAnchorState, val maneuverIcon: Bitmap?) : NavEvent {

    val shouldSpeak: Boolean = false

    override fun toString(): String {
        return "Guidance(text=$text, shouldSpeak=$shouldSpeak, maneuver=$maneuver, maneuverIcon=$maneuverIcon)"
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        // Multiplies by 31 both after adding shouldSpeak and after adding the maneuver hash; a
        // null icon adds 0.
        result = (31 * result + shouldSpeak.hashCode()) * 31
        result = (maneuver.hashCode() + result) * 31
        result += maneuverIcon?.hashCode() ?: 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Guidance) return false

        if (text != other.text) return false
        if (shouldSpeak != other.shouldSpeak) return false
        // The maneuver is compared by reference, so two guidances holding equal but distinct
        // maneuver objects are unequal.
        if (maneuver !== other.maneuver) return false
        if (maneuverIcon != other.maneuverIcon) return false

        return true
    }
}
