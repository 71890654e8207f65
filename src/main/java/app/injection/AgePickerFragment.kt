/*
 * Builds the guide's age page. It fills the title and hint from page, seeds result.age with the
 * page default clamped to its range, shows that value in the AgePickerView, and sends the picker's
 * changes to DispatchFunction with index 1. page and result are lateinit, so both must be assigned
 * before the view is created, or onCreateView throws.
 */
package app.injection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.route.DispatchFunction
import androidx.core.math.MathUtils
import com.valvivio.novuto.R
import com.valvivio.novuto.guide.AgePickerView
import com.valvivio.novuto.guide.GuideResult

class AgePickerFragment : Fragment() {
    lateinit var page: GuidePage
    lateinit var result: GuideResult

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.item_age_page, container, false)
        val title = root.findViewById<TextView>(R.id.tvTitle)
        val hint = root.findViewById<TextView>(R.id.tvHint)
        val list = root.findViewById<AgePickerView>(R.id.lvAge)

        title.text = this.page.title
        hint.text = this.page.hint

        // result.age and the picker both hold the default clamped to the range. For example, default
        // 15 with range 18 to 60 stores and shows 18.
        this.result.age =
            MathUtils.clamp(this.page.defaultValue, this.page.minValue, this.page.maxValue)
        list.currentValue = this.result.age
        list.refresh()
        // The listener gets this fragment as well as the index, which gives its handler access to
        // result.
        list.setOnValueChangeListener(DispatchFunction(this, 1))
        return root
    }

    companion object
}
