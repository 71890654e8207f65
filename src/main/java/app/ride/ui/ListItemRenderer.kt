/*
 * Lazy-list item content for kind 0: it draws the PoiItem at the given index as a result row
 * followed by a thin divider. Compose's changed flags decide whether the item can be skipped. The
 * click thunk is remembered and rebuilt only when the callback or the item changes. Any other kind
 * draws nothing and returns Unit.
 */
package app.ride.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.common.ItemAction
import app.search.PoiResultRow
import app.map.PoiItem
import kotlin.jvm.internal.Lambda

class ListItemRenderer(
    val kind: Int,
    val items: Any?,
    val callbackHolder: Any?,
) : Lambda<Any?>(4), Function4<Any?, Any?, Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?, o2: Any?, o3: Any?): Any? {
        when (kind) {
            0 -> {
                // o is the item scope, o1 the index, o2 the composer and o3 the caller's changed
                // bits.
                val index = (o1 as Number).toInt()
                val composer = o2 as Composer
                val changed = (o3 as Number).toInt()
                var dirty = changed
                // Bits 0xe describe o; when the caller leaves them at 0, composer.changed decides:
                // 4 means changed, 2 means unchanged.
                if ((changed and 0xe) == 0) {
                    dirty = (if (composer.changed(o)) 4 else 2) or changed
                }
                // Bits 0x70 describe the index in the same way: 32 means changed, 16 means
                // unchanged.
                if ((changed and 0x70) == 0) {
                    dirty = dirty or (if (composer.changed(index)) 32 else 16)
                }
                // Skipping needs the masked bits to equal 146 exactly. For example, changed = 0
                // with nothing new gives dirty = 2 or 16 = 18, which does not match, so the row is
                // composed again.
                if ((dirty and 0x2db) == 146 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Result row followed by an inset divider.
                    val item = (items as List<PoiItem>)[index]
                    // Each start of a replaceable group needs a matching end in the same order;
                    // the inner group closes after the remembered value and this outer one closes
                    // at the end.
                    composer.startReplaceableGroup(-1615094611)
                    composer.startReplaceableGroup(-1633490746)
                    val callback = callbackHolder as (PoiItem) -> Any?
                    val element = composer.changed(callback) or composer.changedInstance(item)
                    var rememberedValue = composer.rememberedValue()
                    // Composer.Empty marks the first composition, when there is no remembered
                    // value yet.
                    if (element || rememberedValue == Composer.Empty) {
                        rememberedValue = ItemAction(1, callback, item)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    val thunk = rememberedValue as () -> Any?
                    composer.endReplaceableGroup()
                    // Kotlin calls composables only from composable code: the row and its divider run
                    // as a composable lambda under this composer.
                    val row: @Composable () -> Unit = {
                        PoiResultRow(item, { thunk() })
                        HorizontalDivider(Modifier.padding(start = 56.dp), 0.5.dp, Color(0xFFEEEEEE))
                    }
                    (row as (Composer, Int) -> Unit)(composer, 0)
                    // Closes the outer group opened at the top of the else branch.
                    composer.endReplaceableGroup()
                }
            }
            // The other kinds were navigation-compose's NavHost entry content, which R8 merged in:
            // set aside in ListItemRendererLibraryParts.kt.
        }
        return Unit
    }

}
