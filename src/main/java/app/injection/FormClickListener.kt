/*
 * Handles clicks for two screens, chosen by kind. Kinds 0 and 1 store male or female on a
 * GenderFragment's result and repaint its two buttons and icons. Any other kind validates an
 * account, code and password form and submits it through the activity's view model. The loosely
 * typed slots are cast per kind, so a caller passing views in the wrong order fails with
 * ClassCastException only when the click happens.
 */
package app.injection

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import validation.AuthInputValidator
import com.valvivio.novuto.ForgotPasswordActivity

public class FormClickListener(
  @JvmField public val owner: Any,
  @JvmField public val firstView: View,
  @JvmField public val secondView: View,
  @JvmField public val thirdView: View,
  @JvmField public val fourthView: KeyEvent.Callback,
  @JvmField public val kind: Int
) : View.OnClickListener {
  public override fun onClick(v: View?) {
    when (kind) {
      0 -> {
        val fragment = owner as GenderFragment
        fragment.result.gender = "male"
        val maleButton = firstView as LinearLayout
        val femaleButton = secondView as LinearLayout
        val maleIcon = thirdView as ImageView
        val femaleIcon = fourthView as ImageView
        // The background pairs differ from kind 1 to mark which button is chosen, and
        // GenderFragment reuses the same ids when restoring a stored choice.
        maleButton.setBackgroundResource(2131165350)
        femaleButton.setBackgroundResource(2131165347)
        maleIcon.setSelected(true)
        femaleIcon.setSelected(false)
      }
      1 -> {
        val fragment = owner as GenderFragment
        fragment.result.gender = "female"
        val maleButton = firstView as LinearLayout
        val femaleButton = secondView as LinearLayout
        val maleIcon = thirdView as ImageView
        val femaleIcon = fourthView as ImageView
        maleButton.setBackgroundResource(2131165349)
        femaleButton.setBackgroundResource(2131165348)
        maleIcon.setSelected(false)
        femaleIcon.setSelected(true)
      }
      else -> {
        // In this branch, owner is the account field and fourthView is the activity. Account and
        // code are trimmed but passwords are not, so spaces in a password count toward the rule
        // and the match.
        val account = (owner as EditText).getText().toString().trim()
        val code = (firstView as EditText).getText().toString().trim()
        val password = (secondView as EditText).getText().toString()
        val confirmPassword = (thirdView as EditText).getText().toString()
        val activity = fourthView as ForgotPasswordActivity
        // Each failed account check returns early, so the later fields are not checked.
        if (activity.isEmailMode) {
          val trimmedEmail = account.trim()
          if (!AuthInputValidator.emailRule.matches(trimmedEmail)) {
            Toast.makeText(activity, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
            return
          }
        } else if (!AuthInputValidator.isValidPhone(account)) {
          Toast.makeText(activity, 2131689527, Toast.LENGTH_SHORT).show()
          return
        }
        // Only the first failing check shows a toast. Login runs only if all checks pass, with the
        // account in the argument slot for its mode and null in the other.
        if (!AuthInputValidator.isValidCode(code)) {
          Toast.makeText(activity, 2131689519, Toast.LENGTH_SHORT).show()
        } else if (!AuthInputValidator.passwordRule.matches(password)) {
          Toast.makeText(activity, "密码需 8-32 位且同时包含字母和数字", Toast.LENGTH_SHORT).show()
        } else if (password != confirmPassword) {
          Toast.makeText(activity, "两次密码不一致", Toast.LENGTH_SHORT).show()
        } else if (activity.isEmailMode) {
          val viewModel = activity.viewModel
          viewModel.login(null, account, code, password, confirmPassword)
        } else {
          val viewModel = activity.viewModel
          viewModel.login(account, null, code, password, confirmPassword)
        }
      }
    }
  }
}
