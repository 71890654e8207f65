package app.download

import androidx.compose.ui.graphics.Color

/**
 * Compose Color's value-class members for the Java zone classes (SpeedZone, ZoneColors), which keep
 * colours as the packed longs Java sees: Java cannot call Color's own (name-mangled) members.
 */
object ColorDefaults {
    /** Color.Unspecified: no zone colour. */
    @JvmField
    val none: Long = Color.Unspecified.value.toLong()

    @JvmStatic
    fun areEqual(first: Long, second: Long): Boolean = Color(first.toULong()) == Color(second.toULong())

    @JvmStatic
    fun describe(color: Long): String = Color(color.toULong()).toString()
}
