/*
 * Builds the guide's height page around a RulerWheelView. Title, hint and unit come from page.
 * result.height and the ruler both start at the page default clamped to its range, and the value
 * label shows that number. Ruler changes go to MultiActionFunction with index 2, which receives
 * the value label and this fragment. page and result must be assigned first.
 */
package app.injection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.core.math.MathUtils
import com.valvivio.novuto.R
import com.valvivio.novuto.guide.GuideResult
import com.valvivio.novuto.guide.RulerWheelView

class RulerPickerFragment : Fragment() {
    lateinit var page: GuidePage
    lateinit var result: GuideResult

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.item_ruler_page, container, false)
        val title = root.findViewById<TextView>(R.id.tvTitle)
        val hint = root.findViewById<TextView>(R.id.tvHint)
        val ruler = root.findViewById<RulerWheelView>(R.id.rulerWheel)
        val valueText = root.findViewById<TextView>(R.id.tvValue)
        val unitText = root.findViewById<TextView>(R.id.tvUnit)

        title.text = this.page.title
        hint.text = this.page.hint
        unitText.text = this.page.unit

        // result and the ruler both hold the default clamped to the range.
        this.result.height = MathUtils.clamp(this.page.defaultValue, this.page.minValue, this.page.maxValue)
        valueText.text = this.result.height.toString()

        ruler.minValue = this.page.minValue
        ruler.maxValue = this.page.maxValue
        ruler.currentValue =
            MathUtils.clamp(this.page.defaultValue, ruler.minValue, ruler.maxValue)
        // initialValue records the starting value, and the scroll offset below is computed from
        // it.
        ruler.initialValue = ruler.currentValue

        // Center the selected tick once the view has been laid out.
        if (ruler.width > 0) {
            val centerOffset = ruler.width / 2f
            // The offset puts the chosen tick under the view's center. For min 100, initial 170,
            // tickSpacing 10 and width 400, it is 70 * 10 - 200 = 500.
            ruler.scrollOffset =
                (ruler.initialValue - ruler.minValue) * ruler.tickSpacing - centerOffset
        }
        ruler.invalidate()

        ruler.setOnValueChangeListener(MultiActionFunction(2, valueText, this))
        return root
    }

    companion object
}
