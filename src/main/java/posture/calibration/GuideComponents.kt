package posture.calibration

import app.ride.ComposeLambda
import app.theme.TextSizes
import m0.u0_2

/**
 * Palette and widgets for the guide dialogs. accentColor is the confirm button background and also
 * the dismiss label colour.
 */
object GuideComponents {
    val titleColor = E0.n_2.c(4280427042L)
    val bodyColor = E0.n_2.c(4287137928L)
    val accentColor = E0.n_2.c(4278216959L)
    val iconBackgroundColor = E0.n_2.c(4293325055L)
    val secondaryButtonColor = E0.n_2.c(4293980917L)

    /**
     * changed packs per-argument flags: onConnect in bits 1-2 (4 when composer.i is true, else 2)
     * and onDismissRequest in bits 4-5 (32 or 16). A field the caller already set is left as
     * given.
     */
    fun showConnectDialog(onConnect: f4.a_2, onDismissRequest: f4.a_2, composer: m0.p_2, changed: Int) {
        composer.a0(-272401506)
        var mask = changed
        if ((changed and 6) == 0) {
            mask = changed or if (composer.i(onConnect)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            mask = mask or if (composer.i(onDismissRequest)) 32 else 16
        }
        // 0x13 tests bits 0, 1 and 4. The result equals 18 (2 + 16) only when both lambdas got the
        // lower value and bit 0 is clear.
        if ((mask and 0x13) == 18 && composer.G()) {
            composer.U()
        } else {
            val properties = r1.p_2(20, true, true)
            // onDismissRequest goes first because ContentLambda's firstAction feeds the dismiss
            // button and secondAction the confirm button.
            val content = u0.f_2.b(composer, 336428711, ContentLambda(onDismissRequest, onConnect, 1))
            // Shifts onDismissRequest's flags from bits 3-5 into bits 1-3 for the first argument
            // of W4.d_2.a: 32 becomes 4 and 16 becomes 2. 432 fixes the flags of the next two
            // arguments.
            val dialogMask = (mask shr 3) and 0xe
            W4.d_2.a(onDismissRequest, properties, content, composer, dialogMask or 432)
        }
        val scope = composer.x()
        if (scope != null) {
            // Stores the caller's original changed, not the widened mask.
            scope.d = ComposeLambda(onConnect, onDismissRequest, changed, 8)
        }
    }

    fun drawActionButton(
        text: String,
        bgColor: Long,
        textColor: Long,
        action: f4.a_2,
        modifier: y0.l_2,
        composer: m0.p_2,
        changed: Int
    ) {
        composer.a0(-625780338)
        var mask = changed
        if ((changed and 6) == 0) {
            mask = changed or if (composer.g(text)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            mask = mask or if (composer.f(bgColor)) 32 else 16
        }
        if ((changed and 0x180) == 0) {
            mask = mask or if (composer.f(textColor)) 256 else 128
        }
        if ((changed and 0xc00) == 0) {
            mask = mask or if (composer.i(action)) 2048 else 1024
        }
        if ((changed and 0x6000) == 0) {
            mask = mask or if (composer.g(modifier)) 16384 else 8192
        }
        // 9362 = 2+16+128+1024+8192. Skipping needs all five fields at their lower value and bit 0
        // clear.
        if ((mask and 0x2493) == 9362 && composer.G()) {
            composer.U()
        } else {
            val outer = androidx.compose.foundation.a_2.e(
                androidx.compose.foundation.a_2.b(
                    androidx.compose.foundation.layout.c_2.h(modifier, 48f, Float.NaN),
                    bgColor,
                    d0.e_2.a(24f)
                ),
                false,
                Z0.f_2(0),
                action,
                3
            )
            val centerAlignment = y0.a_2.e
            composer.Z(733328855)
            val measure = X.o_2.c(centerAlignment, false, composer)
            composer.Z(-1323940314)
            val groupId = composer.P_3
            val compositionLocals = composer.p()
            val node = T0.j_2.b
            val content = R0.W_2.i(outer)
            if (composer.a !is m0.d_2) {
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
            m0.q_2.U(setMeasure, measure, composer)
            val setLocals = T0.j_2.e
            m0.q_2.U(setLocals, compositionLocals, composer)
            val setGroup = T0.j_2.g
            if (composer.O || composer.P() != groupId) {
                A.e_2.q(groupId, composer, groupId, setGroup)
            }
            A.e_2.r(0, content, u0_2(composer), composer, 2058660585)
            val weight = g1.z_2.i
            val labelSize = TextSizes.body
            // Keeps the text flags in 0xe, moves textColor's flags (bits 7-9, 0x380) down to 0x70
            // for the second argument, and fixes the fourth argument's field with 0xc00.
            h4.a_2.c(text, textColor, null, weight, labelSize, 0L, 0, composer, ((mask and 0xe) or 0xc00) or ((mask shr 3) and 0x70))
            A.e_2.v(composer, false, true, false, false)
        }
        val scope = composer.x()
        if (scope != null) {
            // Captures the original changed, not mask.
            scope.d = ActionButtonLambda(text, bgColor, textColor, action, modifier, changed)
        }
    }
}
