/*
 * Text watcher whose index picks what happens after each edit. Index 0 stores the trimmed text, or
 * an empty string for null, in the NicknameFragment's result.nickname. Any other index asks
 * SetPasswordActivity to update its confirm button.
 */
package app.injection

import android.text.Editable
import android.text.TextWatcher
import com.valvivio.novuto.SetPasswordActivity

class InputWatcher(
    private val action: Any,
    private val index: Int
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        when (index) {
            0 -> {
                (action as NicknameFragment).result.nickname = s?.toString()?.trim() ?: ""
            }
            else -> {
                val activity = action as SetPasswordActivity
                SetPasswordActivity.updateConfirmButton(activity)
            }
        }
    }
}
