package posture.calibration

import app.guide.GuideScreenLambda
import app.ride.ButtonContent
import app.ride2.SwitchedSupplier
import app.route.RouteContent
import app.theme.TextSizes
import k0.G0_2
import m0.u0_2

const val revision = 0
val flags = 0

/**
 * These are top-level vals, so each is built once and shared by every call of showGuideScreen.
 */
val firstButtonContent = u0.a_2(44244556, ButtonContent(3), false)
val secondButtonContent = u0.a_2(-943155826, ButtonContent(4), false)
val stepIconContent = u0.a_2(-1388989029, StepIconContent(), false)
val firstRouteContent = u0.a_2(-29769531, RouteContent(13), false)
val secondRouteContent = u0.a_2(1261195215, RouteContent(14), false)
val startButtonContent = u0.a_2(693473321, ButtonContent(5), false)

/**
 * message is optional. When it is non-null, it is drawn in its own colour under the start button
 * after a 16 gap.
 */
fun showGuideScreen(message: String?, composer: m0.p_2, changed: Int) {
    composer.a0(-25916093)
    var mask = changed
    if ((changed and 6) == 0) {
        mask = changed or if (composer.g(message)) 4 else 2
    }
    // Only message's flags are tested. Skipping needs bits 0-1 to equal 2 and composer.G() to be
    // true.
    if ((mask and 3) == 2 && composer.G()) {
        composer.U()
    } else {
        val fillMax = y0.i.b
        val modifier = androidx.compose.foundation.layout.c_2.c
        val bgColor = E0.n_2.c(4294507263L)
        val backgroundShape = E0.n_2.a_4
        val withBackground = androidx.compose.foundation.a_2.b(modifier, bgColor, backgroundShape)
        val padded = androidx.compose.foundation.layout.a_2.i(withBackground, 36f)
        val centerHorizontal = y0.a_2.m
        val arrangement = X.i.e
        composer.Z(-483455358)
        val measure = X.u_2.a(arrangement, centerHorizontal, composer)
        composer.Z(-1323940314)
        val groupId = composer.P_3
        val compositionLocals = composer.p()
        val node = T0.j_2.b
        val content = R0.W_2.i(padded)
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
        val text1 = "\u6b63\u786e\u9a91\u884c\n\u59ff\u52bf\u6307\u5357"
        val color1 = E0.n_2.c(4278745087L)
        val fontSize = 38
        val titleWeight = g1.z_2.i
        G0_2.b(text1, null, color1, h4.a_2.z(fontSize), null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026)
        val spacerDp = 48f
        // The same 48 gap is placed before and after the numbered list.
        F2.G_2.e(composer, androidx.compose.foundation.layout.c_2.g(fillMax, spacerDp))
        val bodySize = TextSizes.body
        h4.a_2.k(bodySize)
        val textItems = "1\u3001\u7565\u5fae\u6276\u76f4\uff0c\u4e0d\u9a7c\u80cc\n\n2\u3001\u5934\u90e8\u81ea\u7136\u4e0a\u62ac\n\n3\u3001\u9aa8\u76c6\u540e\u503e\uff0c\u8170\u90e8\u653e\u677e\n\n4\u3001\u624b\u8098\u5fae\u5f2f\n\n5\u3001\u624b\u8155\u81ea\u7136\u6293\u63e1\n\n6\u3001\u819d\u76d6\u5411\u6b63\u524d\u65b9\n\n7\u3001\u5de6\u53f3\u817f\u5e73\u5747\u65bd\u529b"
        // Line height is 1.4 times the font size, in the same unit
        val lineHeight = h4.a_2.J(bodySize and 0xff00000000L, n1.n_2.c(bodySize) * 1.4f)
        G0_2.b(
            textItems,
            null,
            0L,
            bodySize,
            null,
            null,
            null,
            0L,
            null,
            null,
            lineHeight,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            6,
            0,
            130038
        )
        F2.G_2.e(composer, androidx.compose.foundation.layout.c_2.g(fillMax, spacerDp))
        val shape = d0.e_2.a(28f)
        val contentPadding = k0.h_2.a
        val colors = k0.h_2.a(E0.n_2.c(4278745087L), 0L, composer, 14)
        val sizeModifier = androidx.compose.foundation.layout.c_2.g(androidx.compose.foundation.layout.c_2.e(fillMax, 1f), 56f)
        // A SwitchedSupplier(9) is built and stored with l0 only when composer.P() yields
        // m0.l_2.a. Otherwise, whatever composer.P() returned is used as the click handler.
        composer.Z(1849434622)
        val nextValue = composer.P()
        var supplier = nextValue
        if (nextValue == m0.l_2.a) {
            supplier = SwitchedSupplier(9)
            composer.l0(supplier)
        }
        // Throws ClassCastException if the value taken from composer.P() is not an f4.a_2.
        val onClick = supplier as f4.a_2
        composer.t(false)
        k0.A_2.a(onClick, sizeModifier, false, shape, colors, null, null, null, null, startButtonContent, composer, 805306422, 484)
        // Each branch opens its own key (…218 or …219) and closes it with t(false). This keeps
        // open and close counts equal whether or not message is null.
        if (message == null) {
            composer.Z(1956178218)
            composer.t(false)
        } else {
            composer.Z(1956178219)
            F2.G_2.e(composer, androidx.compose.foundation.layout.c_2.g(fillMax, 16f))
            val msgColor = E0.n_2.c(4292030255L)
            G0_2.b(message, null, msgColor, bodySize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 384, 0, 131058)
            composer.t(false)
        }
        A.e_2.v(composer, false, true, false, false)
    }
    val scope = composer.x()
    if (scope != null) {
        // Captures the original changed, not mask.
        scope.d = GuideScreenLambda(message, changed, 1)
    }
}
