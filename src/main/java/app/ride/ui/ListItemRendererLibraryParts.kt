// A library content lambda R8 had merged into app.ride.ui.ListItemRenderer as its kinds other than
// 0: navigation-compose's NavHost content for one back-stack entry (the newest entry equal to the
// shown one, drawn under its LocalOwnersProvider). The library keeps its own and nothing in the app
// builds these kinds, so this file stays out of the build (held-out.txt).
package app.ride.ui

import androidx.compose.runtime.Composer

class ListItemRendererLibraryParts(
    val kind: Int,
    val items: Any?,
    val callbackHolder: Any?,
) {
    fun invoke(o: Any?, o1: Any?, o2: Any?, o3: Any?): Any? {
        when (kind) {
            else -> {
                val scope = o as R.n_2
                val entry = o1 as k2.k_2
                val composer = o2 as Composer
                // Newest entry in the list that equals the target one.
                val last = ((callbackHolder as m0.M0_2).value as List<k2.k_2>).findLast { entry == it }
                if (last != null) {
                    val content = u0.f_2.b(composer, -1425390790, R0.B_2(12, last, scope))
                    y.c_2.I(last, items as v0.c_2, content, composer, 456)
                }
            }
        }
        return Unit
    }
}
