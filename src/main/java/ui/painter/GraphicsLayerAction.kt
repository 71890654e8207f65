/*
 * Applied to an E_2 scope, it passes the scope's r.c() value multiplied by alpha, the color filter
 * and both shadow colors to the scope, and it writes clip to p only when the two differ.
 */
package ui.painter

import E0.E_2
import E0.H_2
import kotlin.jvm.internal.Lambda

internal class GraphicsLayerAction(
    private val alpha: Float,
    private val colorFilter: H_2,
    private val clip: Boolean,
    private val shadowColor: Long,
    private val spotShadowColor: Long,
) : Lambda<Unit>(1),
    (E_2) -> Unit {
    override operator fun invoke(scope: E_2) {
        scope.g(scope.r.c() * alpha)
        scope.h(colorFilter)
        // Setting bit 0x4000 only on a real change leaves a untouched when clip already matches.
        if (scope.p != clip) {
            // Mark the clip property as changed
            scope.a = scope.a or 0x4000
            scope.p = clip
        }
        scope.b(shadowColor)
        scope.i(spotShadowColor)
    }
}
