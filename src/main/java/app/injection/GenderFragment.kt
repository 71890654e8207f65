/*
 * Shows one guide page with a title, a hint and a male/female pair, and writes the choice into a
 * shared result object. Both page and result must be assigned before onCreateView runs, since it
 * reads them.
 */
package app.injection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valvivio.novuto.R
import com.valvivio.novuto.guide.GuideResult

class GenderFragment : Fragment() {

    /**
     * Reading either property before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var page: GuidePage
    lateinit var result: GuideResult

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(2131492917, container, false)
        val titleView = root.findViewById<View?>(R.id.title) as TextView
        val hintView = root.findViewById<View?>(R.id.hint) as TextView
        val maleButton = root.findViewById<View?>(R.id.maleButton) as LinearLayout
        val femaleButton = root.findViewById<View?>(R.id.femaleButton) as LinearLayout
        val maleIcon = root.findViewById<View?>(R.id.maleIcon) as ImageView
        val femaleIcon = root.findViewById<View?>(R.id.femaleIcon) as ImageView

        titleView.setText(this.page.title)
        hintView.setText(this.page.hint)

        // A stored choice is restored each time the view is created, so returning to this page
        // shows the earlier selection. Any other value leaves the layout's default look.
        val gender = result.gender
        if (gender == "male") {
            maleButton.setBackgroundResource(2131165350)
            femaleButton.setBackgroundResource(2131165347)
            maleIcon.setSelected(true)
            femaleIcon.setSelected(false)
        } else if (gender == "female") {
            maleButton.setBackgroundResource(2131165349)
            femaleButton.setBackgroundResource(2131165348)
            maleIcon.setSelected(false)
            femaleIcon.setSelected(true)
        }

        // Both listeners get the same four views in the same order. Only the kind differs: 0 for
        // male and 1 for female.
        maleButton.setOnClickListener(FormClickListener(this, maleButton, femaleButton, maleIcon, femaleIcon, 0))
        femaleButton.setOnClickListener(FormClickListener(this, maleButton, femaleButton, maleIcon, femaleIcon, 1))

        return root
    }

    companion object
}
