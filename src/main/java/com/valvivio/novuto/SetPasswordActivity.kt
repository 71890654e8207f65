package com.valvivio.novuto

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.ui.applySystemBarInsets
import auth.login.PasswordSetViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import validation.AuthInputValidator

@AndroidEntryPoint
class SetPasswordActivity : ComponentActivity() {

    private val viewModel: PasswordSetViewModel by viewModels()
    private lateinit var etPassword: EditText
    private lateinit var etPasswordConfirm: EditText
    private lateinit var btnConfirm: Button

    /**
     * The button is enabled only when the password matches AuthInputValidator.passwordRegex and
     * the confirmation is exactly equal to it. The background drawable changes with isEnabled so
     * the button's look always follows its state.
     */
    private fun updateConfirmButton() {
        val pass = etPassword.text.toString()
        val confirm = etPasswordConfirm.text.toString()
        val isValid = AuthInputValidator.passwordRegex.matches(pass) && pass == confirm
        btnConfirm.isEnabled = isValid
        btnConfirm.setBackgroundResource(
            if (isValid) R.drawable.auth_round_button_primary
            else R.drawable.auth_round_button_disabled
        )
    }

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

        btnConfirm.setOnClickListener {
            // Only the first field is sent. The button can only be enabled when the confirmation
            // equals it.
            viewModel.setPassword(etPassword.text.toString())
        }

        // Only a true value closes the screen; false leaves it open for another try. The collector
        // runs until lifecycleScope is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            viewModel.passwordSet.collect { success ->
                if (success) finish()
            }
        }
    }

    companion object
}
