/*
 * States of the bind-phone screen; Idle is nested, the rest top-level.
 */
package auth.login

/**
 * 绑定手机号页（[BindPhoneViewModel]）的绑定状态。
 */
sealed class BindUiState {
    data object Idle : BindUiState()
}

/** 绑定请求进行中。 */
data object BindPhoneLoading : BindUiState()

/** 绑定成功。 */
data object SuccessBindState : BindUiState()
