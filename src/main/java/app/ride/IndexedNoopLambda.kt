/*
 * Supplies per-index callbacks and layout placement loops for list-based UI. The index kinds are 0
 * to 3, 12, 13 and every unlisted kind. They cast the argument to a number, read that element of
 * items and return null, so a bad index still throws. Kinds 4 to 10 treat the argument as a
 * Compose placement scope and place every Placeable in items. They differ only in whether they use
 * place, placeWithLayer or placeRelative, and whether offsets come from the list. Kind 11 passes
 * the argument to every function in items.
 */
package app.ride

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset

/**
 * Index lookups that yield null, and loops that place or invoke every item of [items]; [kind] selects the body.
 */
class IndexedNoopLambda(
    val items: List<Any?>?,
    val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0, 1, 2, 3, 12 -> {
                // ActionCallback:(Any?)->Any?
                val index = (o as Number).toInt()
                // Reading the element is the only work done. An out-of-range index or a null list
                // throws here, and otherwise null is returned whatever the element holds.
                items!![index]
                null
            }

            4 -> {
                val scope = o as Placeable.PlacementScope
                val list = items!!
                for (index in list.indices) {
                    // Every child goes to offset 0,0, so all children overlap at the parent's
                    // top-left. place does not mirror for layout direction.
                    with(scope) { (list[index] as Placeable).place(0, 0) }
                }
                Unit
            }

            5 -> {
                val scope = o as Placeable.PlacementScope
                val list = items!!
                for (index in list.indices) {
                    // placeWithLayer draws each child in its own graphics layer, still at 0,0.
                    with(scope) { (list[index] as Placeable).placeWithLayer(0, 0) }
                }
                Unit
            }

            6 -> {
                val scope = o as Placeable.PlacementScope
                val list = items!!
                for (index in list.indices) {
                    // placeRelative mirrors the x position in right-to-left layouts, so 0,0 lands
                    // at the start edge.
                    with(scope) { (list[index] as Placeable).placeRelative(0, 0) }
                }
                Unit
            }

            7 -> {
                val scope = o as Placeable.PlacementScope
                val list = items
                // Unlike the other placement kinds, a null list is allowed and places nothing.
                // Each element must be a Pair of a Placeable and an IntOffset; for example, (p,
                // IntOffset(10, 4)) puts p 10 px right and 4 px down.
                if (list != null) {
                    for (index in list.indices) {
                        val pair = list[index] as Pair<*, *>
                        with(scope) { (pair.first as Placeable).place(pair.second as IntOffset) }
                    }
                }
                Unit
            }

            8 -> {
                val scope = o as Placeable.PlacementScope
                val list = items!!
                for (index in list.indices) {
                    with(scope) { (list[index] as Placeable).place(0, 0) }
                }
                Unit
            }

            9 -> {
                val scope = o as Placeable.PlacementScope
                val list = items!!
                for (index in list.indices) {
                    with(scope) { (list[index] as Placeable).placeRelative(0, 0) }
                }
                Unit
            }

            10 -> {
                val scope = o as Placeable.PlacementScope
                val list = items!!
                val last = list.lastIndex
                // The range 0..lastIndex covers the same indices as indices. For an empty list it
                // is 0..-1, which runs no iterations.
                for (index in 0..last) {
                    with(scope) { (list[index] as Placeable).placeRelative(0, 0) }
                }
                Unit
            }

            11 -> {
                val list = items!!
                // Calls each function in list order with the same argument. An element that is not
                // a function throws ClassCastException.
                for (index in list.indices) {
                    (list[index] as (Any?) -> Any?).invoke(o)
                }
                Unit
            }

            13 -> {
                // ActionCallback:(Any?)->Any?
                val index = (o as Number).toInt()
                items!![index]
                null
            }

            else // ActionCallback:(Any?)->Any?
            -> {
                val index = (o as Number).toInt()
                items!![index]
                null
            }
        }
    }
}
