package posture.calibration

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** A page of the guide's step pager (stepIconContent): the picture of one step. */
class StepIconContent {
    @Composable
    operator fun invoke(index: Int) {
        // index must be an Int. The first StepImages.steps entry whose first equals it supplies
        // second as the image id.
        val stepNum = index
        val steps = StepImages.steps
        val step = steps.firstOrNull {
            it.first == stepNum
        }
        // Fall back to the default image when no step matches
        val iconRes = if (step != null) step.second else 2131165417
        val cardW = 168f
        val cardH = 200f
        val cardModifier = Modifier.size(cardW.dp, cardH.dp)
        val cardScale = ContentScale.Crop
        val cardPainter = painterResource(iconRes)
        val cardText = stepNum.toString()
        Image(cardPainter, cardText, cardModifier, contentScale = cardScale)
    }
}

/**
 * The pictures of the guide's steps as (step number, drawable id) pairs. The tree holds none of
 * the step pictures, so the list is empty and every step shows the default image.
 */
object StepImages {
    val steps: List<Pair<Int, Int>> = emptyList()
}
