/*
 * Navigates after a WeChat login that still needs phone binding. It casts the held state to
 * NeedPhoneBindState and passes its session to the navigator with source "wechat" and the
 * agreement checkbox value.
 */
package app.login

import auth.login.LoginUiState
import auth.login.NeedPhoneBindState
import com.valvivio.novuto.MobileLoginActivity

class WechatLoginSessionCoroutine(
    private val activity: MobileLoginActivity,
    private val authState: LoginUiState
) {

    suspend operator fun invoke() {
        val wechat = authState as NeedPhoneBindState
        activity.authPostLoginNavigator.navigateAfterLogin(
            activity,
            wechat.session,
            "wechat",
            activity.cbAgreement.isChecked
        )
    }
}
