package posture.calibration

class StepIconContent : f4.g_2 {
    override fun j(
        scope: Any?,
        index: Any?,
        composer: Any?,
        changed: Any?
    ): Any? {
        // index must be an Int. The first StepImages.steps entry whose a equals it supplies b as
        // the image id.
        val stepNum = index as Int
        val currentComposer = composer as m0.p_2
        (changed as Int).javaClass
        val steps = StepImages.steps
        val step = steps.firstOrNull {
            ((it as R3.g_2).a as Number).toInt() == stepNum
        } as R3.g_2?
        // Fall back to the default image when no step matches
        val iconRes = if (step != null) (step.b as Number).toInt() else 2131165417
        val cardW = 168f
        val cardH = 200f
        val cardModifier = androidx.compose.foundation.layout.c_2.l(y0.i.b, cardW, cardH)
        val cardScale = R0.i.b
        val cardPainter = C.j_2.x(iconRes, currentComposer)
        val cardText = stepNum.toString()
        y.c_2.F(cardPainter, cardText, cardModifier, null, cardScale, 0f, null, currentComposer, 24960, 104)
        return Unit
    }
}
