/*
 * Reacts after each edit of a watched field, either clearing the code error or submitting the
 * code, as chosen by the mode fixed at construction.
 */
package app.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.valvivio.novuto.EmailRegisterCodeActivity

/**
 * Mode 0 clears and hides the code error text after a change;
 * any other mode calls [EmailRegisterCodeActivity.submitCode].
 */
internal class EmailRegisterCodeTextWatcher(
    private val activity: EmailRegisterCodeActivity,
    private val mode: Int,
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        when (mode) {
            0 -> activity.tvCodeError.apply {
                text = ""
                visibility = View.GONE
            }
            else -> EmailRegisterCodeActivity.submitCode(activity)
        }
    }

    /**
     * Only afterTextChanged does work; this callback and the next are required by TextWatcher and
     * do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
