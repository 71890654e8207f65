/*
 * Caches a draw result held in a DrawCacheState. The first draw after a reset clears state.result
 * and runs the callback inside f_2.y; that callback must store a result. Later draws reuse
 * result.block without calling the callback again. Both F and l0 clear the cache, so the next draw
 * rebuilds it.
 */
package ui.painter

import T0.G_2
import T0.Z_2
import T0.f_2
import T0.o_2
import app.support.SharedUtils
import n1.b_2
import n1.l_2
import app.ble.rules.k_2

internal class PainterDrawNode(
    val state: DrawCacheState,
    var callback: (DrawCacheState) -> Any?,
) : k_2(),
    Z_2,
    DrawCacheParams,
    o_2 {
    private var drawn = false

    init {
        // The state keeps a reference back to this node.
        state.drawNode = this
    }

    override fun F() {
        resetDraw()
    }

    // Drops the cached draw result so that it is rebuilt on the next draw
    private fun resetDraw() {
        drawn = false
        state.result = null
        f_2.t(this)
    }

    override fun c(): b_2 {
        return f_2.A(this).r_3
    }

    override fun e(): Long {
        return SharedUtils.packedFloatPair(f_2.z(this, 128).c)
    }

    override fun f(scope: G_2) {
        if (!drawn) {
            state.result = null
            // The callback runs with the shared state and has to set state.result; otherwise the
            // check below throws.
            f_2.y(this) { callback.invoke(state) }

            if (state.result == null) {
                throw IllegalStateException("DrawResult not defined, did you forget to call onDraw?")
            }

            // drawn becomes true only once a result exists, so after a throw the next draw tries
            // the callback again.
            drawn = true
        }
        val result = state.result!!
        result.block.invoke(scope)
    }

    override fun getLayoutDirection(): l_2 = f_2.A(this).s

    override fun l0() {
        resetDraw()
    }
}
