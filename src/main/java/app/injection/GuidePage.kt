/*
 * Holds one guide page's UI type, texts, numeric range with a default, and a unit label, with
 * value-based equality, hashing and text form.
 */
package app.injection

public class GuidePage(
    public val type: GuideUiType,
    public val title: String,
    public val hint: String,
    public val minValue: Int,
    public val maxValue: Int,
    public val defaultValue: Int,
    public val unit: String
) {
    /**
     * Short form for pages without a numeric input: range 0 to 100, default 0 and an empty unit.
     */
    public constructor(type: GuideUiType, title: String, hint: String) : this(type, title, hint, 0, 100, 0, "")

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuidePage) return false
        // The type is compared by reference, not with equals.
        if (this.type !== other.type) return false
        if (this.title != other.title) return false
        if (this.hint != other.hint) return false
        if (this.minValue != other.minValue) return false
        if (this.maxValue != other.maxValue) return false
        if (this.defaultValue != other.defaultValue) return false
        return this.unit == other.unit
    }

    /**
     * Combines the fields in the same order as equals, each step multiplying by 31, so equal pages
     * hash alike. Int overflow simply wraps around.
     */
    public override fun hashCode(): Int {
        var result = this.type.hashCode()
        result = result * 31 + this.title.hashCode()
        result = result * 31 + this.hint.hashCode()
        result = result * 31 + this.minValue
        result = result * 31 + this.maxValue
        result = result * 31 + this.defaultValue
        result = result * 31 + this.unit.hashCode()
        return result
    }

    /**
     * Lists every field in declaration order as name=value pairs.
     */
    public override fun toString(): String {
        val result = StringBuilder()
        result.append("GuidePage(type=").append(this.type).append(", title=").append(this.title)
            .append(", hint=").append(this.hint).append(", minValue=").append(this.minValue)
            .append(", maxValue=").append(this.maxValue).append(", defaultValue=")
            .append(this.defaultValue).append(", unit=").append(this.unit).append(")")
        return result.toString()
    }
}
