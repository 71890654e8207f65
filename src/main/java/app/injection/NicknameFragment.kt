/*
 * Builds the guide's nickname page, taking its title and hint from page. An InputWatcher with
 * index 0 copies each edit, trimmed, into result.nickname. Nothing is written there until the
 * first edit, so it keeps its earlier value until the user types. page and result must be assigned
 * before the view is created.
 */
package app.injection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valvivio.novuto.R
import com.valvivio.novuto.guide.GuideResult

class NicknameFragment : Fragment() {
    lateinit var page: GuidePage
    lateinit var result: GuideResult

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.item_nickname_page, container, false)
        val title = root.findViewById<TextView>(R.id.tvTitle)
        val hint = root.findViewById<TextView>(R.id.tvHint)
        val input = root.findViewById<EditText>(R.id.etNickname)

        title.text = this.page.title
        hint.text = this.page.hint
        input.addTextChangedListener(InputWatcher(this, 0))
        return root
    }

    companion object
}
