package app.login

import android.widget.Button
import android.widget.Toast
import auth.login.LoadingSmsState
import auth.login.ResetPasswordError
import auth.login.ResetPasswordSuccess
import com.valvivio.novuto.ForgotPasswordActivity

suspend fun ForgotPasswordButtonJob(activity: ForgotPasswordActivity, button: Button) {
    activity.apply {
        // collect suspends until smsStateFlow completes.
        viewModel.smsStateFlow.collect { state ->
            val btnLoginOneKey = button
            when (state) {
                is LoadingSmsState -> btnLoginOneKey.setEnabled(false)
                is ResetPasswordSuccess -> {
                    val activity = activity
                    activity.viewModel.resetSmsState()
                    Toast.makeText(activity, "密码重置成功，请登录", Toast.LENGTH_SHORT).show()
                    // After a successful reset this screen closes, returning to whatever
                    // screen opened it.
                    activity.finish()
                }
                is ResetPasswordError -> {
                    val activity = activity
                    Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                    activity.viewModel.resetSmsState()
                    btnLoginOneKey.setEnabled(true)
                }
                else -> btnLoginOneKey.setEnabled(true)
            }
        }
    }
}
