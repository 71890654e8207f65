/*
 * Gathers small one-argument functions used as item keys, labels and builder settings. Some cast
 * the argument and return a field or a string key. Others change a navigation or JSON builder and
 * return Unit. Several kinds share one body: 7 to 12 all declare a nullable string argument, 24 to
 * 27 all give uppercase hex, and every unlisted kind, such as 15 to 23, only sets
 * ignoreUnknownKeys.
 */
package app.ride

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import app.imagepicker.AlbumItem
import app.map.PoiItem
import com.amap.api.navi.model.AMapNaviLink
import com.valvivio.novuto.core.data.RideEntity
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.serialization.json.JsonBuilder

/**
 * One-argument mappers and builder configurations; [kind] selects the body.
 */
class MapperLambda(val kind: Int) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        return when (kind) {
            0 // ActionCallback:(Any?)->Any?
            -> {
                val it = o as RideEntity
                it.id
            }

            1 // ActionCallback:(Any?)->Any?
            -> {
                val it = o as AMapNaviLink
                // A null road name becomes an empty string, so this kind never returns null.
                it.roadName ?: ""
            }

            2 -> {
                // ActionCallback:(Any?)->Unit
                val builder = o as NavOptionsBuilder
                if ("main".isBlank()) {
                    throw IllegalArgumentException("Cannot pop up to an empty route")
                }
                // Pops back to the main destination but keeps it on the stack because inclusive is
                // false. The state of the popped entries is not saved.
                builder.popUpTo("main") {
                    inclusive = false
                    saveState = false
                }
                Unit
            }

            3 -> {
                // ActionCallback:(Any?)->Unit
                val settings = o as JsonBuilder
                // Unknown keys in input are skipped rather than failing, and output is written
                // without indentation.
                settings.ignoreUnknownKeys = true
                settings.prettyPrint = false
                Unit
            }

            // Joins name, latitude and longitude with dashes; a place named Cafe at 1.5 and 2.5
            // gives Cafe-1.5-2.5.
            4 -> {
                // ActionCallback:(Any?)->Any?
                val it = o as PoiItem
                "${it.name}-${it.lat}-${it.lng}"
            }

            // Uses the same key format as kind 4, but for history entries.
            5 -> {
                // ActionCallback:(Any?)->Any?
                val it = o as HistoryItem
                "${it.name}-${it.lat}-${it.lng}"
            }

            6 -> {
                // ActionCallback:(Any?)->Any?
                val it = o as AlbumItem
                it.id
            }

            7,
            // ActionCallback:(Any?)->Unit
            8,
            // ActionCallback:(Any?)->Unit
            9,
            // ActionCallback:(Any?)->Unit
            10,
            // ActionCallback:(Any?)->Unit
            11,
            // ActionCallback:(Any?)->Unit
            12 -> {
                // Declares a string argument that also accepts null.
                val builder = o as NavArgumentBuilder
                builder.type = NavType.StringType
                builder.nullable = true
                Unit
            }

            13 -> {
                // ActionCallback:(Any?)->Unit
                (o as NavArgumentBuilder).type = NavType.StringType
                Unit
            }

            // Gives lowercase two-digit hex. The Java formatter treats a negative Byte as
            // unsigned, so -1 gives ff and 10 gives 0a.
            14 -> {
                // ActionCallback:(Any?)->CharSequence
                "%02x".format(o as Byte)
            }

            // Masking with 0xFF turns the byte into 0 to 255 before formatting, so -1 gives FF and
            // 10 gives 0A.
            24,
            // ActionCallback:(Any?)->CharSequence
            25,
            // ActionCallback:(Any?)->CharSequence
            26,
            // ActionCallback:(Any?)->CharSequence
            27 -> {
                "%02X".format((o as Byte).toInt() and 0xFF)
            }

            28 -> {
                // ActionCallback:(Any?)->Unit
                (o as JsonBuilder).encodeDefaults = true
                Unit
            }

            else // ActionCallback:(Any?)->Unit
            -> {
                (o as JsonBuilder).ignoreUnknownKeys = true
                Unit
            }
        }
    }
}
