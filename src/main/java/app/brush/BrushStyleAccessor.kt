package app.brush

/** Returns the style's alpha for kind 0, otherwise the style itself. */
class BrushStyleAccessor(private val style: BrushSource, private val kind: Int) : () -> Any? {
    /**
     * kind is fixed at construction, so every call takes the same branch.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> style.alpha
        else -> style
    }
}
