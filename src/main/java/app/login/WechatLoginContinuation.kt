/*
 * Hands a successful WeChat login to the post-login navigator together with the agreement box
 * state.
 */
package app.login

import auth.login.WechatLoginSuccess
import com.valvivio.novuto.EmailRegisterActivity
import auth.login.LoginState

suspend fun EmailRegisterActivity.navigateAfterWechatLogin(viewModel: LoginState) {
    // The cast throws if the state is not WechatLoginSuccess.
    val state = viewModel as WechatLoginSuccess
    authPostLoginNavigator.navigateAfterLogin(this, state.session, "wechat", cbAgreement.isChecked)
}
