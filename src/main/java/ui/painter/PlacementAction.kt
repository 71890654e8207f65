/*
 * Places a measured child according to kind. Kinds 0, 3, 4, 6, 7, 8 and any unlisted value call
 * N_2.g; kinds 1, 9 and 10 call N_2.d; kind 2 calls N_2.h. Every one of these places the child at
 * 0, 0. Kind 5 instead computes the position itself, mirroring x when the direction is not Ltr,
 * and passes it to placeable.g0 with 0f and null. PainterModifier uses kind 0.
 */
package ui.painter

import R0.N_2
import R0.O_2
import kotlin.jvm.internal.Lambda

internal class PlacementAction(
    private val placeable: O_2,
    private val kind: Int,
) : Lambda<Unit>(1),
    (N_2) -> Unit {
    override operator fun invoke(scope: N_2) {
        when (kind) {
            0 -> {
                N_2.g(scope, placeable, 0, 0)
            }

            1 -> {
                N_2.d(scope, placeable, 0, 0)
            }

            2 -> {
                N_2.h(scope, placeable, 0, 0)
            }

            3 -> {
                N_2.g(scope, placeable, 0, 0)
            }

            4 -> {
                N_2.g(scope, placeable, 0, 0)
            }

            5 -> {
                val layout = scope
                // The offset is packed with x in the high 32 bits and y in the low 32 bits.
                val offset = n1.i.b
                // Mirroring applies only when layout.a() is not Ltr and layout.b() is nonzero;
                // with layout.b() 300, placeable.a_4 100 and offset x 20, the mirrored x is 180.
                if (layout.a() != n1.l_2.Ltr && layout.b() != 0) {
                    // Calculate flipped packed offset
                    val flippedOffset =
                        W4.l_2.b(
                            layout.b() - placeable.a_4 - (offset shr 32).toInt(),
                            (offset and 0xFFFFFFFFL).toInt(),
                        )
                    // placeable.e is added component by component to the mirrored offset.
                    val placeableOffset = placeable.e
                    placeable.g0(
                        W4.l_2.b(
                            (flippedOffset shr 32).toInt() +
                                    (placeableOffset shr 32).toInt(),
                            (flippedOffset and 0xFFFFFFFFL).toInt() +
                                    (placeableOffset and 0xFFFFFFFFL).toInt(),
                        ),
                        0f,
                        null,
                    )
                } else {
                    // Without mirroring, the offset and placeable.e are added component by
                    // component.
                    val placeableOffset = placeable.e
                    placeable.g0(
                        W4.l_2.b(
                            (offset shr 32).toInt() +
                                    (placeableOffset shr 32).toInt(),
                            (offset and 0xFFFFFFFFL).toInt() +
                                    (placeableOffset and 0xFFFFFFFFL).toInt(),
                        ),
                        0f,
                        null,
                    )
                }
            }

            6 -> {
                N_2.g(scope, placeable, 0, 0)
            }

            7 -> {
                N_2.g(scope, placeable, 0, 0)
            }

            8 -> {
                N_2.g(scope, placeable, 0, 0)
            }

            9 -> {
                N_2.d(scope, placeable, 0, 0)
            }

            10 -> {
                N_2.d(scope, placeable, 0, 0)
            }

            else -> {
                N_2.g(scope, placeable, 0, 0)
            }
        }
    }
}
