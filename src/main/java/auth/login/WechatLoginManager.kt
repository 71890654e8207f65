/*
 * Creates and registers the WeChat SDK once at construction, sends an auth request on startLogin,
 * and turns SDK responses into WechatAuthEvent values on a state flow. The flow starts at
 * WechatAuthCancel. It becomes WechatAuthIdle just before a request goes out, then holds either a
 * success with the code or an error. resetState returns it to WechatAuthCancel.
 */
package auth.login

import android.content.Context
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 微信登录管理器
 *
 * 职责：
 * - 初始化微信 SDK（注册 App 到微信开放平台）
 * - 发起微信登录请求
 * - 通过状态流向观察者推送授权结果
 */
class WechatLoginManager(context: Context) {

    // ── 微信 SDK 实例 ────────────────────────────────
    private val wxApi: IWXAPI? = try {
        WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true).also {
            it.registerApp("YOUR_WECHAT_APP_ID")
        }
    } catch (_: Throwable) {
        // Any failure while creating the SDK leaves wxApi null, so startLogin reports an error
        // instead of throwing.
        null
    }

    // ── 登录结果事件流 ───────────────────────────────
    private val _wechatEvent = MutableStateFlow<WechatAuthEvent>(
        WechatAuthCancel
    )
    /**
     * A StateFlow skips a value equal to the current one, so the same error twice in a row is
     * emitted once unless the state is reset in between.
     */
    val stateObservable = _wechatEvent.asStateFlow()

    /**
     * 发起微信授权登录
     *
     * @note SDK 未初始化或微信客户端未安装时，立即返回错误事件
     */
    fun startLogin() {
        val api = wxApi
        // The missing-SDK check runs before the client check, and either one ends the call without
        // sending a request.
        when {
            api == null -> {
                _wechatEvent.value = WechatAuthError("微信 SDK 未初始化（AppID 未配置）")
                return
            }
            !api.isWXAppInstalled -> {
                _wechatEvent.value = WechatAuthError("未安装微信客户端")
                return
            }
        }

        // 重置事件状态
        _wechatEvent.value = WechatAuthIdle

        // 构造授权请求
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "novuto_wx_login"
        }

        api.sendReq(req)
    }

    /**
     * 重置事件状态（消费结果后调用）
     */
    fun resetState() {
        _wechatEvent.value = WechatAuthCancel
    }

    /**
     * 处理微信授权响应
     *
     * @param resp 微信 SDK 返回的 BaseResp
     */
    fun handleAuthResponse(resp: BaseResp) {
        // A response of any other type becomes an error rather than being ignored.
        val authResp = resp as? SendAuth.Resp
        if (authResp == null) {
            _wechatEvent.value = WechatAuthError("非预期的微信响应类型")
            return
        }

        // errCode 0 with a code gives success, and -4 and -2 get their own messages. Any other
        // code, or 0 without a code, reports the raw errCode.
        when (authResp.errCode) {
            0 -> {
                val code = authResp.code
                if (code != null) {
                    _wechatEvent.value = WechatAuthSuccess(code)
                } else {
                    _wechatEvent.value = WechatAuthError("微信授权失败: ${authResp.errCode}")
                }
            }
            -4 -> _wechatEvent.value = WechatAuthError("授权被拒绝")
            -2 -> _wechatEvent.value = WechatAuthError("用户取消授权")
            else -> _wechatEvent.value = WechatAuthError("微信授权失败: ${authResp.errCode}")
        }
    }
}
