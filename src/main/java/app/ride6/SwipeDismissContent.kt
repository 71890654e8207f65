/*
 * Composes a draggable floating handle and, depending on dock side and drag phase, a rounded
 * expanded panel. Eight remembered holders (dock side, x and y offsets, positioned flag, extra
 * width, expanded flag, drag phase and move-expanded flag) are shared by a keyed
 * DockPositionEffect and by a DragHandler that runs as the handle's pointer-input block. Layout
 * numbers come from the scope width, the height limit, window insets and the constructor's sizes
 * and paddings. When the handle is docked at the bottom and not moving, it sits at a computed rest
 * position; otherwise it follows the stored offsets.
 */
package app.ride6

import androidx.compose.ui.ZIndexElement
import androidx.compose.ui.input.pointer.SuspendPointerInputElement
import java.util.Arrays

/**
 * The numeric sizes and paddings feed the rest-position math in c and are also passed to
 * DragHandler, so both work from the same values on each pass.
 */
class SwipeDismissContent(
    val density: n1.b_2,
    val spacing: Float,
    val dismissThreshold: Float,
    val itemSize: Float,
    val horizontalPadding: Float,
    val verticalPadding: Float,
    val spacingBelow: Float,
    val height: Float,
    val indicatorShape: IndicatorStyle,
    val enabled: Boolean,
    val reverseDirection: Boolean,
    val showDismissIcon: Boolean,
    val elevation: Float,
    val onDismiss: f4.a_2,
    val onSwipe: f4.a_2,
    val labelResId: Int,
    val labelStyleId: Int
) : f4.f_2 {

    /**
     * Runs one composition pass for the given scope and returns R3.v_2.a, whether the body ran or
     * was skipped.
     */
    override fun c(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val scope = scopeArg as X.t_2
        val composer = composerArg as m0.p_2
        val changed = changedArg as Int
        // Only bits 0x1, 0x2 and 0x10 survive the mask. Example: changed = 0 with
        // composer.g(scope) false gives 0 or 2 = 2, and 2 and 0x13 = 2, so the body runs. Changed
        // = 0x10 under the same check gives 0x12 = 18, the only value that allows skipping. When
        // bit 2 or 4 of changed is already set, the scope check is not made.
        val dirty = (if ((changed and 6) == 0) changed or (if (composer.g(scope)) 4 else 2) else changed) and 0x13
        val unit = R3.v_2.a
        // Skip the whole body when nothing changed since the last composition
        if (dirty == 18 && composer.G()) {
            composer.U()
        } else {
            // The width is read from the scope and converted through density.y, as the height
            // limit is below. Both converted values feed all later layout math.
            val widthPx = scope.a()
            val density = this.density
            val width = density.y(widthPx)
            val constraints = scope.b
            val maxHeightPx: Float
            // When this check on the constraints fails, maxHeightPx is POSITIVE_INFINITY. That
            // makes maxHeight, the 18% term of threshold and restY infinite as well.
            if (n1.a_2.c(constraints)) {
                val maxHeightValue = n1.a_2.g(constraints)
                maxHeightPx = scope.a.o0(maxHeightValue)
            } else {
                maxHeightPx = Float.POSITIVE_INFINITY
            }
            val maxHeight = density.y(maxHeightPx)
            composer.Z(1596175702)
            val insetsCache = X.c0.u
            val insets = X.b_2.e(composer)
            composer.t(false)
            // bottomInset and topInset come from two separate lookups of X.b_2.e. bottomInset
            // lowers the bottom rest position, and topInset plus spacing gives topOffset.
            val bottomInset = insets.e.e().d
            composer.Z(-675090670)
            val insets2 = X.b_2.e(composer)
            composer.t(false)
            val topInset = insets2.f.e().b
            val spacing = this.spacing
            // Example: topInset 24 and spacing 8 give topOffset 32. This value is an effect key
            // and is also passed to DragHandler.
            val topOffset = topInset + spacing
            // dismissThreshold acts as a floor. Example: maxHeight 800 gives 0.18 × 800 = 144, so
            // a dismissThreshold of 100 yields 144 and one of 200 yields 200.
            val threshold = Math.max(this.dismissThreshold, 0.18f * maxHeight)

            // Remembered state slots
            composer.Z(1849434622)
            var slot: Any? = composer.P()
            val empty = m0.l_2.a
            val policy = m0.O_2.e
            if (slot == empty) {
                // Dock side starts as Right, the three Boolean holders start false, both offsets
                // and extraWidth start at 0, and dragPhase starts null. Until these change,
                // showPanel is false and neither the icon box nor the handle is drawn.
                slot = m0.q_2.M(DockSide.Right, policy)
                composer.l0(slot)
            }
            val dockSide = slot as m0.T_2
            // Each later holder uses the same read-or-create step as the dock side: what is read
            // back is reused, and a new holder is made only when it equals empty. The casts that
            // follow assume this exact order of reads.
            var offsetXSlot: Any? = Z0.q_2.l(composer, false, 1849434622)
            if (offsetXSlot == empty) {
                offsetXSlot = m0.q_2.K(0.0f)
                composer.l0(offsetXSlot)
            }
            val offsetX = offsetXSlot as m0.X_2
            var offsetYSlot: Any? = Z0.q_2.l(composer, false, 1849434622)
            if (offsetYSlot == empty) {
                offsetYSlot = m0.q_2.K(0.0f)
                composer.l0(offsetYSlot)
            }
            val offsetY = offsetYSlot as m0.X_2
            var positionedSlot: Any? = Z0.q_2.l(composer, false, 1849434622)
            if (positionedSlot == empty) {
                positionedSlot = m0.q_2.M(java.lang.Boolean.FALSE, policy)
                composer.l0(positionedSlot)
            }
            val positioned = positionedSlot as m0.T_2
            var extraWidthSlot: Any? = Z0.q_2.l(composer, false, 1849434622)
            if (extraWidthSlot == empty) {
                extraWidthSlot = m0.q_2.K(0.0f)
                composer.l0(extraWidthSlot)
            }
            val extraWidth = extraWidthSlot as m0.X_2
            var expandedSlot: Any? = Z0.q_2.l(composer, false, 1849434622)
            if (expandedSlot == empty) {
                expandedSlot = m0.q_2.M(java.lang.Boolean.FALSE, policy)
                composer.l0(expandedSlot)
            }
            val expanded = expandedSlot as m0.T_2
            var dragPhaseSlot: Any? = Z0.q_2.l(composer, false, 1849434622)
            if (dragPhaseSlot == empty) {
                dragPhaseSlot = m0.q_2.M(null, policy)
                composer.l0(dragPhaseSlot)
            }
            val dragPhase = dragPhaseSlot as m0.T_2
            var moveExpandedSlot: Any? = Z0.q_2.l(composer, false, 1849434622)
            if (moveExpandedSlot == empty) {
                moveExpandedSlot = m0.q_2.M(java.lang.Boolean.FALSE, policy)
                composer.l0(moveExpandedSlot)
            }
            val moveExpanded = moveExpandedSlot as m0.T_2
            composer.t(false)

            val keys = arrayOfNulls<Any>(5)
            keys[0] = width
            keys[1] = maxHeight
            val itemSize = this.itemSize
            keys[2] = itemSize
            keys[3] = spacing
            keys[4] = topOffset
            composer.Z(-1224400529)
            // DockPositionEffect is rebuilt only when one of the same five numbers changes. It
            // therefore carries current geometry together with the positioned, dockSide, offsetX
            // and offsetY holders it is given.
            val effectChanged = composer.d(width) or composer.d(itemSize) or composer.d(maxHeight) or
                composer.d(spacing) or composer.d(topOffset)
            var effectSlot: Any? = composer.P()
            if (effectChanged || effectSlot == empty) {
                effectSlot = DockPositionEffect(
                    width, itemSize, maxHeight, spacing, topOffset, positioned, dockSide, offsetX, offsetY, null
                )
                composer.l0(effectSlot)
            }
            val effectBlock = effectSlot as f4.e_2
            composer.t(false)

            // Launch the effect again whenever one of its keys changes
            composer.Z(-139560008)
            val context = composer.b.g()
            // The keys are copied before the loop. Every key is passed to composer.g even after
            // one has reported a change, because Boolean or does not short-circuit; the same holds
            // for the composer.d checks above.
            val effectKeys = Arrays.copyOf(keys, 5)
            composer.Z(-568225417)
            var keysChanged = false
            for (key in effectKeys) {
                keysChanged = keysChanged or composer.g(key)
            }
            val launched = composer.P()
            if (keysChanged || launched == empty) {
                // A new m0.M_2 wrapping the context and the current effect block is stored when a
                // key changed or nothing was stored yet.
                composer.l0(m0.M_2(context, effectBlock))
            }
            composer.t(false)
            composer.t(false)

            val showPanel: Boolean
            // SwipeEnd always shows the panel. Move shows it only while moveExpanded is true. Any
            // other phase, including null, shows it only when docked at Bottom.
            if (dragPhase.value as DragPhase? != DragPhase.SwipeEnd) {
                if (dragPhase.value as DragPhase? == DragPhase.Move) {
                    showPanel = moveExpanded.value as Boolean
                } else if (dockSide.value as DockSide? != DockSide.Bottom) {
                    showPanel = false
                } else {
                    showPanel = true
                }
            } else {
                showPanel = true
            }
            val two = 2f
            val horizontalPadding = this.horizontalPadding
            // Example: width 360 and horizontalPadding 16 pass 328 with 0 to N2.f_2.t. If
            // innerWidth is 328, then with itemSize 44 and verticalPadding 8, trackWidth passes
            // 328 − 44 − 16 = 268 with 0.
            val innerWidth = N2.f_2.t(width - horizontalPadding * two, 0.0f)
            val anchorIndex = OverlayUi.anchorIndex
            val verticalPadding = this.verticalPadding
            val trackWidth = N2.f_2.t(innerWidth - itemSize - verticalPadding * two, 0.0f)
            // restX is the bottom-docked x: extraWidth plus both paddings. Example: 0 + 16 + 8 =
            // 24 before any extra width is held.
            val restX = extraWidth.h() + (horizontalPadding + verticalPadding)
            val spacingBelow = this.spacingBelow
            val height = this.height
            // restY centres the item inside a bar of the given height that ends spacingBelow above
            // the bottom inset. Example: maxHeight 800, bottomInset 24, spacingBelow 16, height 64
            // and itemSize 44 give 10 + 696 = 706.
            val restY = (height - itemSize) / 2.0f + (maxHeight - bottomInset - spacingBelow - height)
            val free: Int
            // free is 0 only when docked at Bottom outside the Move phase. Then x and y are the
            // rest position; otherwise they follow offsetX and offsetY.
            if (dockSide.value as DockSide? == DockSide.Bottom && dragPhase.value as DragPhase? != DragPhase.Move) {
                free = 0
            } else {
                free = 1
            }
            val x = if (free != 0) offsetX.h() else restX
            val y = if (free != 0) offsetY.h() else restY

            composer.Z(1849434622)
            var disposeSlot: Any? = composer.P()
            if (disposeSlot == empty) {
                disposeSlot = m3.n_2(9)
                composer.l0(disposeSlot)
            }
            val disposeEffect = disposeSlot as f4.c_2
            composer.t(false)
            m0.q_2.c(unit, disposeEffect, composer)
            val modifierRoot = y0.i.b
            val indicatorShape = this.indicatorShape
            val enabled = this.enabled
            val showDismissIcon = this.showDismissIcon
            val onDismiss = this.onDismiss
            val onSwipe = this.onSwipe
            // The panel branch and the handle block after it are independent. While the panel
            // shows, the handle is still drawn whenever positioned is true, but the icon box in
            // the else branch is not.
            if (showPanel) {
                composer.Z(1055148097)
                val color = OverlayUi.surfaceColor
                val corner = 24f
                // Both corner values are 24, and the panel is filled with OverlayUi.surfaceColor.
                val shape = d0.e_2.b(corner, corner)
                val alignment = y0.a_2.g
                val panelModifier = M0.c_2.G(
                    androidx.compose.foundation.layout.c_2.e(
                        androidx.compose.foundation.layout.b_2.a.a(modifierRoot, alignment), 1.0f
                    )
                )
                composer.Z(1849434622)
                var placedSlot: Any? = composer.P()
                if (placedSlot == empty) {
                    placedSlot = m3.n_2(10)
                    composer.l0(placedSlot)
                }
                val placed = placedSlot as f4.c_2
                composer.t(false)
                // ExpandedContent receives the callbacks together with the extraWidth and expanded
                // holders. Any value held in extraWidth shifts restX and is also seen by
                // DragHandler.
                k0.t0_2.a(
                    androidx.compose.ui.layout.a_2.d(panelModifier, placed), shape, color, 0L, 0.0f, 0.0f, null,
                    u0.f_2.b(
                        composer, 675679930,
                        ExpandedContent(
                            showDismissIcon, indicatorShape, labelResId, labelStyleId, enabled, onDismiss, onSwipe,
                            extraWidth, expanded
                        )
                    ),
                    composer, 12583296, 120
                )
                composer.t(false)
            } else {
                // The icon box is drawn only when positioned is true; otherwise this branch draws
                // nothing.
                if (positioned.value as Boolean) {
                    composer.Z(1056968169)
                    composer.Z(-1633490746)
                    var offsetSlot: Any? = composer.P()
                    if (offsetSlot == empty) {
                        // This offset value is built once from the offsetX and offsetY holders
                        // themselves, not from their numbers. By contrast, SwipeOffsetModifier
                        // below is rebuilt whenever x or y changes.
                        offsetSlot = E3.n_2(22, offsetX, offsetY)
                        composer.l0(offsetSlot)
                    }
                    val offsetLambda = offsetSlot as f4.c_2
                    composer.t(false)
                    var iconModifier = androidx.compose.foundation.layout.c_2.k(
                        androidx.compose.foundation.layout.a_2.f(modifierRoot, offsetLambda), 44f
                    )
                    val shadowElevation = 6f
                    val shapeRect = d0.e_2.a
                    val zero = 0f
                    val clip: Boolean
                    // shadowElevation is the constant 6, so clip is true and the shadow layer with
                    // the rectangle shape is added on every pass.
                    if (shadowElevation.compareTo(zero) > 0) {
                        clip = true
                    } else {
                        clip = false
                    }
                    val ambient = E0.w.a
                    if (shadowElevation.compareTo(zero) > 0 || clip) {
                        iconModifier = U0.L_2.s(
                            iconModifier,
                            androidx.compose.ui.graphics.a_2.a(B0.k_2(shadowElevation, shapeRect, clip, ambient, ambient))
                        )
                    }
                    composer.Z(1849434622)
                    var iconPlacedSlot: Any? = composer.P()
                    if (iconPlacedSlot == empty) {
                        iconPlacedSlot = m3.n_2(11)
                        composer.l0(iconPlacedSlot)
                    }
                    val iconPlaced = iconPlacedSlot as f4.c_2
                    composer.t(false)
                    val boxModifier = androidx.compose.ui.layout.a_2.d(iconModifier, iconPlaced)
                    // Outer box layout node
                    composer.Z(733328855)
                    val measurePolicy = X.o_2.c(y0.a_2.a, false, composer)
                    composer.Z(-1323940314)
                    val compositeKey = composer.P_3
                    val localMap = composer.p()
                    val constructor = T0.j_2.b
                    val content = R0.W_2.i(boxModifier)
                    // The outer node, and the inner one below, are built only when composer.a is
                    // an m0.d_2. Otherwise m0.q_2.H() is called and a NullPointerException is
                    // thrown.
                    val applierOk = composer.a is m0.d_2
                    if (!applierOk) {
                        m0.q_2.H()
                        throw NullPointerException()
                    }
                    composer.c0()
                    if (composer.O) {
                        composer.o(constructor)
                    } else {
                        composer.o0()
                    }
                    val setMeasurePolicy = T0.j_2.f
                    m0.q_2.U(setMeasurePolicy, measurePolicy, composer)
                    val setLocalMap = T0.j_2.e
                    m0.q_2.U(setLocalMap, localMap, composer)
                    val setCompositeKey = T0.j_2.g
                    if (composer.O || composer.P() != compositeKey) {
                        A.e_2.q(compositeKey, composer, compositeKey, setCompositeKey)
                    }
                    A.e_2.r(0, content, m0.u0_2(composer), composer, 2058660585)
                    // With showDismissIcon, the box holds a centred element of size 22 in E0.r_2.c
                    // over a background from OverlayUi.indicatorColor(indicatorShape, false).
                    // Without it, OverlayUi.Indicator is drawn instead.
                    if (showDismissIcon) {
                        composer.Z(1410164218)
                        val backgroundModifier = androidx.compose.foundation.a_2.b(
                            androidx.compose.foundation.layout.c_2.c,
                            OverlayUi.indicatorColor(indicatorShape, false), shapeRect
                        )
                        val center = y0.a_2.e
                        // Inner box layout node
                        composer.Z(733328855)
                        val innerPolicy = X.o_2.c(center, false, composer)
                        composer.Z(-1323940314)
                        val innerKey = composer.P_3
                        val innerMap = composer.p()
                        val innerContent = R0.W_2.i(backgroundModifier)
                        if (!applierOk) {
                            m0.q_2.H()
                            throw NullPointerException()
                        }
                        composer.c0()
                        if (composer.O) {
                            composer.o(constructor)
                        } else {
                            composer.o0()
                        }
                        m0.q_2.U(setMeasurePolicy, innerPolicy, composer)
                        m0.q_2.U(setLocalMap, innerMap, composer)
                        if (composer.O || composer.P() != innerKey) {
                            A.e_2.q(innerKey, composer, innerKey, setCompositeKey)
                        }
                        A.e_2.r(0, innerContent, m0.u0_2(composer), composer, 2058660585)
                        val progressModifier = androidx.compose.foundation.layout.c_2.k(modifierRoot, 22f)
                        val progressColor = E0.r_2.c
                        k0.d0_2.a(progressModifier, progressColor, two, 0L, 0, composer, 438, 24)
                        A.e_2.v(composer, false, true, false, false)
                        composer.t(false)
                    } else {
                        composer.Z(1410732572)
                        OverlayUi.Indicator(indicatorShape, false, androidx.compose.foundation.layout.c_2.c, composer, 432)
                        composer.t(false)
                    }
                    A.e_2.v(composer, false, true, false, false)
                } else {
                    composer.Z(1049163826)
                }
                composer.t(false)
            }
            // The draggable handle exists only once positioned is true. It gets z-index 4 and size
            // 44, and its offset is x and y rounded by SwipeOffsetModifier.
            if (positioned.value as Boolean) {
                composer.Z(1058694094)
                val element = ZIndexElement(4.0f)
                composer.Z(-1633490746)
                val offsetChanged = composer.d(x) or composer.d(y)
                var offsetSlot: Any? = composer.P()
                if (offsetChanged || offsetSlot == empty) {
                    offsetSlot = SwipeOffsetModifier(x, y)
                    composer.l0(offsetSlot)
                }
                val offsetLambda = offsetSlot as f4.c_2
                composer.t(false)
                val handleModifier = androidx.compose.foundation.layout.c_2.k(
                    androidx.compose.foundation.layout.a_2.f(element, offsetLambda), 44f
                )
                // These nine keys go to SuspendPointerInputElement, which restarts its pointer
                // block when any key changes. Because the current dock side is a key, the drag
                // handling restarts each time the dock side changes.
                val inputKeys = arrayOfNulls<Any>(9)
                val reverseDirection = this.reverseDirection
                val side = dockSide.value as DockSide?
                inputKeys[0] = indicatorShape
                inputKeys[1] = enabled
                inputKeys[2] = reverseDirection
                inputKeys[3] = side
                inputKeys[4] = width
                inputKeys[5] = maxHeight
                inputKeys[6] = trackWidth
                inputKeys[7] = threshold
                inputKeys[8] = showDismissIcon
                composer.Z(-1224400529)
                // DragHandler is rebuilt when any of these numbers, flags or callbacks differs
                // from the last pass.
                val layoutChanged = composer.d(horizontalPadding) or composer.d(verticalPadding) or
                    composer.d(maxHeight) or composer.d(bottomInset) or composer.d(spacingBelow) or
                    composer.d(height) or composer.d(itemSize)
                val elevation = this.elevation
                val handlerChanged = layoutChanged or composer.d(elevation) or composer.d(width) or
                    composer.d(threshold) or composer.d(trackWidth) or composer.h(reverseDirection) or
                    composer.h(showDismissIcon) or composer.g(onDismiss) or composer.g(onSwipe) or
                    composer.d(spacing) or composer.d(topOffset)
                var handlerSlot: Any? = composer.P()
                if (handlerChanged || handlerSlot == empty) {
                    // DragHandler gets the geometry plus the dockSide, extraWidth, offsetX,
                    // offsetY, dragPhase, expanded and moveExpanded holders. These are the same
                    // holders that decide showPanel, free and the rest position above.
                    handlerSlot = DragHandler(
                        horizontalPadding, verticalPadding, maxHeight, bottomInset, spacingBelow, height, itemSize,
                        elevation, width, threshold, trackWidth, reverseDirection, showDismissIcon, onDismiss, onSwipe,
                        spacing, topOffset, dockSide, extraWidth, offsetX, offsetY, dragPhase, expanded, moveExpanded,
                        null
                    )
                    composer.l0(handlerSlot)
                }
                val dragBlock = handlerSlot as f4.e_2
                composer.t(false)
                val pointerIcon = O0.C_2.a
                X.o_2.a(handleModifier.e(SuspendPointerInputElement(null, null, inputKeys, dragBlock, 3)), composer, 0)
            } else {
                composer.Z(1049163826)
            }
            composer.t(false)
        }
        return unit
    }
}
