/*
 * Receives results from the WeChat SDK, using the app ID from BuildConfig. Both the launch intent
 * and any new intent go to handleIntent, which calls back into onReq or onResp on this activity.
 * Auth responses go to the injected WechatLoginManager, while share responses and incoming
 * requests are ignored. Every response finishes the activity.
 */
package com.valvivio.novuto.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import auth.login.WechatLoginManager
import com.valvivio.novuto.BuildConfig
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Receives WeChat SDK callbacks and forwards auth responses to the login manager.
 */
@AndroidEntryPoint
class WXEntryActivity : Hilt_WXEntryActivity(), IWXAPIEventHandler {

    @Inject
    lateinit var wechatAuthManager: WechatLoginManager

    /**
     * Created lazily on first use in onCreate, after super.onCreate has run.
     */
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        wxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        when (resp) {
            is SendAuth.Resp -> wechatAuthManager.handleAuthResponse(resp)
            is SendMessageToWX.Resp -> Unit
            else -> {
                // Also forwards auth responses that are not typed as SendAuth.Resp, by checking
                // their command type.
                if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
                    wechatAuthManager.handleAuthResponse(resp)
                }
            }
        }
        // Runs for every response type, including ignored share responses, so the activity never
        // stays open after a callback.
        finish()
    }
}
