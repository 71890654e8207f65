package app.injection

import android.widget.TextView

/**
 * Value listener of the guide's ruler pages: kind 2 stores the height of a RulerPickerFragment,
 * any other kind the weight of a RulerSliderFragment. The value text shows the new value either
 * way.
 */
class MultiActionFunction(
    private val kind: Int,
    private val valueText: TextView,
    private val fragment: Any
) : (Int) -> Unit {

    override fun invoke(value: Int) {
        when (kind) {
            2 -> (fragment as RulerPickerFragment).result.height = value
            else -> (fragment as RulerSliderFragment).result.weight = value
        }
        valueText.text = value.toString()
    }
}
