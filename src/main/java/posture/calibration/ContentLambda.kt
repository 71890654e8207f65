package posture.calibration

import app.theme.TextSizes
import k0.G0_2
import m0.u0_2

/**
 * Composable body shared by the guide dialogs. switchIndex picks the layout, and firstAction and
 * secondAction are passed unchanged to whichever layout runs.
 */
class ContentLambda(
    val firstAction: f4.a_2,
    val secondAction: f4.a_2,
    val switchIndex: Int,
) : f4.e_2 {
    /**
     * value must be an m0.p_2 and changed an Int, or the casts throw ClassCastException. Every
     * branch returns Unit.
     */
    override fun invoke(value: Any?, changed: Any?): Any? {
        when (switchIndex) {
            0 -> {
                val composer = value as m0.p_2
                // Drawing is skipped only when the low two bits of changed equal 2 and
                // composer.G() is true. Any other combination rebuilds the whole tree below.
                if (((changed as Int) and 3) == 2 && composer.G()) {
                    composer.U()
                } else {
                    // Case 0 nests three layouts: a column holding an icon box, the title, the
                    // body and a footer row of two buttons.
                    val fillMax = y0.i.b
                    val padded = androidx.compose.foundation.layout.a_2.l(
                        fillMax,
                        18f,
                        24f,
                        18f,
                        20f
                    )
                    val centerHorizontal = y0.a_2.m
                    composer.Z(-483455358)
                    val columnArrangement = X.i.c
                    val columnMeasure = X.u_2.a(columnArrangement, centerHorizontal, composer)
                    composer.Z(-1323940314)
                    val groupId = composer.P_3
                    val compositionLocals = composer.p()
                    val node = T0.j_2.b
                    val content = R0.W_2.i(padded)
                    // Computed once here and reused as the guard for the box and the footer row,
                    // rather than re-reading composer.a.
                    val validApplier = composer.a is m0.d_2
                    if (!validApplier) {
                        m0.q_2.H()
                        throw NullPointerException()
                    }
                    composer.c0()
                    if (composer.O) {
                        composer.o(node)
                    } else {
                        composer.o0()
                    }
                    val setMeasure = T0.j_2.f
                    m0.q_2.U(setMeasure, columnMeasure, composer)
                    val setLocals = T0.j_2.e
                    m0.q_2.U(setLocals, compositionLocals, composer)
                    val setGroup = T0.j_2.g
                    if (composer.O || composer.P() != groupId) {
                        A.e_2.q(groupId, composer, groupId, setGroup)
                    }
                    A.e_2.r(0, content, u0_2(composer), composer, 2058660585)
                    val boxDp = 64f
                    val boxModifier = androidx.compose.foundation.layout.c_2.k(fillMax, boxDp)
                    val circleShape = d0.e_2.a
                    val boxed = androidx.compose.foundation.a_2.b(
                        boxModifier,
                        GuideComponents.iconBackgroundColor,
                        circleShape
                    )
                    val centerBoxAlignment = y0.a_2.e
                    composer.Z(733328855)
                    val boxMeasure = X.o_2.c(centerBoxAlignment, false, composer)
                    composer.Z(-1323940314)
                    val groupId2 = composer.P_3
                    val compositionLocals2 = composer.p()
                    val content2 = R0.W_2.i(boxed)
                    if (!validApplier) {
                        m0.q_2.H()
                        throw NullPointerException()
                    }
                    composer.c0()
                    if (composer.O) {
                        composer.o(node)
                    } else {
                        composer.o0()
                    }
                    m0.q_2.U(setMeasure, boxMeasure, composer)
                    m0.q_2.U(setLocals, compositionLocals2, composer)
                    if (composer.O || composer.P() != groupId2) {
                        A.e_2.q(groupId2, composer, groupId2, setGroup)
                    }
                    A.e_2.r(0, content2, u0_2(composer), composer, 2058660585)
                    val stepIcon = C.j_2.x(2131165385, composer)
                    val iconSize = 28f
                    val iconModifier = androidx.compose.foundation.layout.c_2.k(fillMax, iconSize)
                    y.c_2.F(stepIcon, null, iconModifier, null, null, 0.0f, null, composer, 432, 120)
                    // Closes the icon box, so the title and body that follow sit in the column and
                    // not inside the 64 box.
                    A.e_2.v(composer, false, true, false, false)
                    val titleText = M0.c_2.O(2131689598, composer)
                    val titleSize = TextSizes.title
                    val titleWeight = g1.z_2.i
                    val fillWidth = androidx.compose.foundation.layout.c_2.e(fillMax, 1f)
                    val topSpacer = androidx.compose.foundation.layout.a_2.m(fillWidth, 0f, 10f, 0f, 0f, 13)
                    val titleStyle = m1.g_2(3)
                    G0_2.b(
                        titleText,
                        topSpacer,
                        GuideComponents.titleColor,
                        titleSize,
                        null,
                        titleWeight,
                        null,
                        0L,
                        null,
                        titleStyle,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        197040,
                        0,
                        130512
                    )
                    val bodyResId = 2131689597
                    val bodyText = M0.c_2.O(bodyResId, composer)
                    val bodySize = TextSizes.body
                    val bodyTopPadding = 10f
                    val bodyPadModifier = androidx.compose.foundation.layout.a_2.m(
                        fillMax,
                        4f,
                        bodyTopPadding,
                        4f,
                        0f,
                        8
                    )
                    val bodyStyle = m1.g_2(5)
                    G0_2.b(
                        bodyText,
                        bodyPadModifier,
                        GuideComponents.bodyColor,
                        bodySize,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        bodyStyle,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        384,
                        0,
                        130544
                    )
                    val footerTopPadding = 20f
                    val footerFullWidth = androidx.compose.foundation.layout.c_2.e(fillMax, 1f)
                    val footerModifier = androidx.compose.foundation.layout.a_2.m(
                        footerFullWidth,
                        0f,
                        footerTopPadding,
                        0f,
                        0f,
                        13
                    )
                    val buttonAlignment = y0.a_2.j
                    composer.Z(693286680)
                    val footerMeasure = X.V.a(X.i.a, buttonAlignment, composer)
                    composer.Z(-1323940314)
                    val groupId3 = composer.P_3
                    val compositionLocals3 = composer.p()
                    val content3 = R0.W_2.i(footerModifier)
                    if (!validApplier) {
                        m0.q_2.H()
                        throw NullPointerException()
                    }
                    composer.c0()
                    if (composer.O) {
                        composer.o(node)
                    } else {
                        composer.o0()
                    }
                    m0.q_2.U(setMeasure, footerMeasure, composer)
                    m0.q_2.U(setLocals, compositionLocals3, composer)
                    if (composer.O || composer.P() != groupId3) {
                        A.e_2.q(groupId3, composer, groupId3, setGroup)
                    }
                    A.e_2.r(0, content3, u0_2(composer), composer, 2058660585)
                    val dismissLabel = M0.c_2.O(2131689595, composer)
                    val dismissModifier = X.W_2.a()
                    val dismissBg = GuideComponents.secondaryButtonColor
                    val accentColor = GuideComponents.accentColor
                    // firstAction drives the dismiss button. 432 presets the bgColor and textColor
                    // fields of drawActionButton's mask (0x30 + 0x180), so it does not compare
                    // those two colours itself.
                    GuideComponents.drawActionButton(dismissLabel, dismissBg, accentColor, firstAction, dismissModifier, composer, 432)
                    // Fixed 16 gap between the dismiss and confirm buttons.
                    val buttonSpacer = 16f
                    F2.G_2.e(
                        composer,
                        androidx.compose.foundation.layout.c_2.m(fillMax, buttonSpacer)
                    )
                    // secondAction drives the confirm button, which swaps the dismiss colours:
                    // accent background with a white label.
                    val confirmLabel = M0.c_2.O(2131689596, composer)
                    val whiteColor = E0.r_2.c
                    val confirmModifier = X.W_2.a()
                    GuideComponents.drawActionButton(confirmLabel, accentColor, whiteColor, secondAction, confirmModifier, composer, 432)
                    // There is one closing call per layout opened in case 0. This one ends the
                    // footer row and the next ends the outer column. Dropping or reordering either
                    // leaves the groups unbalanced.
                    A.e_2.v(composer, false, true, false, false)
                    A.e_2.v(composer, false, true, false, false)
                }
            }
            // Cases 1 and 2 wrap their content in the same card (radius 20, colour E0.r_2.c, 8f).
            // They differ only in outer padding and width fraction: 12 and 0.92 here, 28 and 1 in
            // case 2.
            1 -> {
                val composer = value as m0.p_2
                if (((changed as Int) and 3) == 2 && composer.G()) {
                    composer.U()
                } else {
                    val dialogPadding = 12f
                    val modifier = androidx.compose.foundation.layout.a_2.k(
                        dialogPadding,
                        0f,
                        2,
                        androidx.compose.foundation.layout.c_2.e(y0.i.b, 0.92f)
                    )
                    val shape = d0.e_2.a(20f)
                    val cardColor = E0.r_2.c
                    // Index 0 renders the column layout inside this card and keeps the action
                    // order.
                    val contentLambda = u0.f_2.b(composer, 1894208812, ContentLambda(firstAction, secondAction, 0))
                    k0.t0_2.a(modifier, shape, cardColor, 0L, 0f, 8f, null, contentLambda, composer, 12779910, 88)
                }
            }
            2 -> {
                val composer = value as m0.p_2
                if (((changed as Int) and 3) == 2 && composer.G()) {
                    composer.U()
                } else {
                    val dialogPadding = 28f
                    val modifier = androidx.compose.foundation.layout.a_2.k(
                        dialogPadding,
                        0f,
                        2,
                        androidx.compose.foundation.layout.c_2.e(y0.i.b, 1f)
                    )
                    val shape = d0.e_2.a(20f)
                    val cardColor = E0.r_2.c
                    // Index 3 has no branch of its own. It falls through to else and renders
                    // ConnectPanel inside the card.
                    val contentLambda = u0.f_2.b(composer, -2059931800, ContentLambda(firstAction, secondAction, 3))
                    k0.t0_2.a(modifier, shape, cardColor, 0L, 0f, 8f, null, contentLambda, composer, 12779910, 88)
                }
            }
            else -> {
                // Reached for 3 and for every other switchIndex not matched above.
                val composer = value as m0.p_2
                if (((changed as Int) and 3) == 2 && composer.G()) {
                    composer.U()
                } else {
                    ConnectPanel.show(firstAction, secondAction, null, composer, 0)
                }
            }
        }
        return Unit
    }
}
