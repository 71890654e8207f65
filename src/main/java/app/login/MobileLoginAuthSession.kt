/*
 * Completes a successful mobile login by casting the held state to LoginSuccessState and
 * navigating with its session. The source is tagged "wechat" when rememberLogin is true and
 * "phone" otherwise. Only the phone path resets view-model state afterward.
 */
package app.login

import auth.login.LoginSuccessState
import auth.login.LoginUiState
import com.valvivio.novuto.MobileLoginActivity

class MobileLoginAuthSession(
    private val activity: MobileLoginActivity,
    private val authState: LoginUiState,
    private val rememberLogin: Boolean
) {

    suspend operator fun invoke() {
        val success = authState as LoginSuccessState
        val loginSource = if (rememberLogin) "wechat" else "phone"
        activity.authPostLoginNavigator.navigateAfterLogin(
            activity,
            success.session,
            loginSource,
            activity.cbAgreement.isChecked
        )
        if (!rememberLogin) {
            activity.viewModel.resetState()
        }
    }
}
