/*
 * Runs once login succeeds and hands the session, the login source and the agreement state to the
 * navigator.
 */
package app.login

import auth.login.AuthUiState
import auth.login.SuccessState
import com.valvivio.novuto.EmailLoginActivity

/**
 * 登录成功后交给 authPostLoginNavigator 处理后续跳转；非微信登录时随后调用 viewModel.resetState()。
 */
suspend fun EmailLoginActivity.emailLoginPostAuthJob(
    loginResult: AuthUiState,
    isWechat: Boolean
) {
    // This unchecked cast throws ClassCastException if the result is not a SuccessState.
    val authState = loginResult as SuccessState
    authPostLoginNavigator.navigateAfterLogin(
        this,
        authState.session,
        if (isWechat) "wechat" else "email",
        cbAgreement.isChecked
    )
    if (!isWechat) {
        viewModel.resetState()
    }
}
