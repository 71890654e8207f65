package app.login

import android.content.Intent
import android.widget.Button
import android.widget.Toast
import auth.login.BindErrorState
import auth.login.BindPhoneLoading
import auth.login.SuccessBindState
import com.valvivio.novuto.BindPhoneActivity
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.guide.GuideActivity

suspend fun BindPhoneButtonJob(receiver: BindPhoneActivity, button: Button) {
    receiver.apply {
        // collect suspends until bindStateFlow completes.
        viewModel.bindStateFlow.collect { state ->
            val btnLoginOneKey = button
            when (state) {
                is BindPhoneLoading -> btnLoginOneKey.setEnabled(false)
                is SuccessBindState -> {
                    val activity = receiver
                    activity.viewModel.resetBindState()
                    // A missing extra counts as an existing user, who goes straight to the
                    // main screen. New users go to the guide with completion destination 1.
                    val isNewUser = activity.getIntent().getBooleanExtra("novuto.bind.is_new_user", false)
                    val intent = if (isNewUser) {
                        Intent(activity, GuideActivity::class.java)
                            .putExtra("novuto.guide.completion_destination", 1)
                    } else {
                        Intent(activity, MainActivity::class.java)
                    }
                    activity.startActivity(intent)
                    // Finishing after startActivity keeps this screen off the back stack.
                    activity.finish()
                }
                is BindErrorState -> {
                    val activity = receiver
                    Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                    activity.viewModel.resetBindState()
                    btnLoginOneKey.setEnabled(true)
                }
                else -> btnLoginOneKey.setEnabled(true)
            }
        }
    }
}
