package com.valvivio.novuto

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.injection.ClickHandler2
import auth.applySystemBarInsets
import auth.login.PasswordSetError
import auth.login.PasswordSetSucceeded
import auth.login.PasswordSetViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import validation.AuthInputValidator

@AndroidEntryPoint
class SetPasswordActivity : Hilt_SetPasswordActivity() {

    val viewModel: PasswordSetViewModel by viewModels()
    lateinit var etPassword: EditText
    lateinit var etPasswordConfirm: EditText
    private lateinit var btnConfirm: Button

    /**
     * The button is enabled only when the password matches AuthInputValidator.passwordRule and
     * the confirmation is exactly equal to it. The background drawable changes with isEnabled so
     * the button's look always follows its state.
     */
    private fun updateConfirmButton() {
        val pass = etPassword.text.toString()
        val confirm = etPasswordConfirm.text.toString()
        val isValid = AuthInputValidator.passwordRule.matches(pass) && pass == confirm
        btnConfirm.isEnabled = isValid
        btnConfirm.setBackgroundResource(
            if (isValid) R.drawable.auth_round_button_primary
            else R.drawable.auth_round_button_disabled
        )
    }

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_set_password)
        applySystemBarInsets()

        etPassword = findViewById(R.id.set_password_field)
        etPasswordConfirm = findViewById(R.id.set_confirm_password_field)
        btnConfirm = findViewById(R.id.set_confirm_button)

        findViewById<TextView>(R.id.title_text_view).text = getString(R.string.set_login_password_title)
        findViewById<TextView>(R.id.quick_hint_text_view).text = "\u8BF7\u8BBE\u7F6E\u767B\u5F55\u5BC6\u7801\uFF088-32\u4F4D\uFF0C\u542B\u5B57\u6BCD\u4E0E\u6570\u5B57\uFF09"

        // Both fields share one watcher, because an edit to either one can change whether the pair
        // is valid.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateConfirmButton()
        }
        etPassword.addTextChangedListener(watcher)
        etPasswordConfirm.addTextChangedListener(watcher)

        // The button can only be enabled when the confirmation equals the password; ClickHandler2
        // checks both again before it sends them.
        btnConfirm.setOnClickListener(ClickHandler2(this, 3))

        // Success moves on like a bind does: new users to the guide, others to the main screen.
        // An error is shown and the form stays open for another try. The collector runs until
        // lifecycleScope is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            viewModel.stateFlow.collect { state ->
                if (state is PasswordSetSucceeded) {
                    val next = if (intent.getBooleanExtra("novuto.setpwd.is_new_user", false)) {
                        Intent().setClassName(this@SetPasswordActivity, "com.valvivio.novuto.guide.GuideActivity")
                            .putExtra("novuto.guide.completion_destination", 1)
                    } else {
                        Intent(this@SetPasswordActivity, MainActivity::class.java)
                    }
                    startActivity(next)
                    finish()
                } else if (state is PasswordSetError) {
                    Toast.makeText(this@SetPasswordActivity, state.message, Toast.LENGTH_SHORT).show()
                    viewModel.resetState()
                }
            }
        }
    }

    companion object {
        /** InputWatcher's kind 1 re-checks the confirm button through this. */
        fun updateConfirmButton(activity: SetPasswordActivity) = activity.updateConfirmButton()
    }
}
