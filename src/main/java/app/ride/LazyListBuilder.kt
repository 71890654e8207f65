/*
 * Fills lazy list content for three screens and forwards one database call, each chosen by kind.
 * The list kinds take the lazy content receiver as their argument. For each list they register one
 * item per element, using a mapper wrapped in IndexedItemLambda, an index callback from
 * IndexedNoopLambda that returns null, and a remembered row composable. Kind 0 and the last branch
 * read their lists from an observable state at call time, while kind 1 uses a fixed captured list.
 * The last branch also inserts a header between a device section and a log section.
 */
package app.ride

import android.content.Context
import androidx.room.support.AutoClosingRoomOpenHelper
import app.ble.debug.BleDebugScreenParts
import app.ble.debug.BleDebugUiState
import app.ble.debug.BleDebugViewModel
import app.compose.RememberedLambda
import app.compose.util.ConstantFunction
import app.keys.KeyMapper
import app.lazylist.ItemContentLambda
import app.lazylist.ItemInterval
import app.lazylist.LazyItemsContent
import app.navigation.NavigationController
import app.sqlite.support.SupportDatabase
import app.state.ObservableState
import functional.ActionCallback

/**
 * One-argument callbacks that fill lazy lists or run a query; [kind] selects the body.
 */
class LazyListBuilder(
    val source: Any?,
    val extra: Any?,
    val context: Any?,
    val kind: Int
) : ActionCallback {

    /**
     * Source, extra and context are cast separately in each branch, so every kind must be built
     * with matching types or invoke throws.
     */
    override fun invoke(o: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        return when (kind) {
            // The ride list is read from the state at call time, so each rebuild sees the current
            // value. MapperLambda(0) maps each element to its RideEntity id, so every element must
            // be a RideEntity.
            0 -> {
                // ActionCallback:(Any?)->Unit
                val t = o as LazyItemsContent
                ((source as ObservableState).value as List<Any?>)
                    .let { items: List<Any?> ->
                        t.items(
                            items.size,
                            IndexedItemLambda(
                                MapperLambda(0),
                                items,
                                0
                            ),
                            IndexedNoopLambda(items, 0),
                            RememberedLambda(
                                -632812321,
                                RideRowContent(
                                    items,
                                    extra as NavigationController,
                                    context as RideViewModel,
                                    0
                                ),
                                true
                            )
                        )
                    }
                Unit
            }

            // Every element must be a HistoryItem, because MapperLambda(5) turns it into
            // name-lat-lng; a stop named Park at 1.5 and 2.5 becomes Park-1.5-2.5.
            1 -> {
                // ActionCallback:(Any?)->Unit
                val t = o as LazyItemsContent
                (source as List<Any?>)
                    .let { items: List<Any?> ->
                        t.items(
                            items.size,
                            IndexedItemLambda(
                                MapperLambda(5),
                                items,
                                1
                            ),
                            IndexedNoopLambda(items, 1),
                            RememberedLambda(
                                -632812321,
                                RideRowContent(
                                    items,
                                    extra as ActionCallback,
                                    context as ActionCallback,
                                    1
                                ),
                                true
                            )
                        )
                    }
                Unit
            }

            // Forwards the two captured strings, the captured array and the database given at call
            // time to A. It returns A's result instead of Unit.
            2 -> {
                val t = context as Array<Any?>
                AutoClosingRoomOpenHelper.AutoClosingSupportSQLiteDatabase
                    .A(
                        source as String,
                        extra as String,
                        t,
                        o as SupportDatabase
                    )
            }

            else -> {
                // ActionCallback:(Any?)->Unit
                val t = o as LazyItemsContent
                // The state is read once for the devices and again later for the logs, so each
                // section uses the value current at its own read. Device rows use KeyMapper(7) and
                // index kind 12. Log rows pass null in the mapper slot and use ItemContentLambda
                // instead of RideRowContent.
                val state = source as ObservableState
                (state.value as BleDebugUiState).devices
                    .let { items: List<Any?> ->
                        t.items(
                            items.size,
                            IndexedItemLambda(
                                KeyMapper(7),
                                items,
                                4
                            ),
                            IndexedNoopLambda(items, 12),
                            RememberedLambda(
                                -632812321,
                                RideRowContent(
                                    items,
                                    extra as BleDebugViewModel,
                                    context as Context,
                                    2
                                ),
                                true
                            )
                        )
                    }
                // Adds a single-item interval after the device rows and before the log rows, with
                // the section header as its content.
                t
                    .intervals
                    .addInterval(
                        1,
                        ItemInterval(
                            null,
                            ConstantFunction(null, 1),
                            RememberedLambda(
                                -1010194746,
                                ItemContentLambda(BleDebugScreenParts.sectionHeader, 0),
                                true
                            )
                        )
                    )
                (state.value as BleDebugUiState).logs
                    .let { items: List<Any?> ->
                        t.items(
                            items.size,
                            null,
                            IndexedNoopLambda(items, 13),
                            RememberedLambda(
                                -632812321,
                                ItemContentLambda(items, 2),
                                true
                            )
                        )
                    }
                Unit
            }
        }
    }
}
