package app.ride6

class SwipeOffsetModifier(
    val offsetX: Float,
    val offsetY: Float
) : f4.c_2 {
    /**
     * Both offsets are packed into one value, x first and then y.
     */
    override fun invoke(density: Any?): Any? {
        val packed = W4.l_2.b(h4.a_2.L(offsetX), h4.a_2.L(offsetY))
        return n1.i(packed)
    }
}
