/*
 * Builds the guide's consent page, taking its title from page. Ticking the checkbox records
 * agreement in result and enables the agree button through ConsentCheckListener. Pressing that
 * button runs ClickHandler branch 0, which routes onward and finishes GuideActivity. page and
 * result must be assigned before the view is created.
 */
package app.injection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valvivio.novuto.R
import com.valvivio.novuto.guide.GuideResult

class ConsentFragment : Fragment() {
    lateinit var page: GuidePage
    lateinit var result: GuideResult

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.item_consent_page, container, false)
        val title = root.findViewById<TextView>(R.id.tvTitle)
        val checkBox = root.findViewById<CheckBox>(R.id.cbConsent)
        val button = root.findViewById<Button>(R.id.btnAgree)

        title.text = this.page.title
        checkBox.setOnCheckedChangeListener(ConsentCheckListener(this, button))

        button.setOnClickListener(ClickHandler(0, checkBox, this))

        return root
    }

    companion object
}
