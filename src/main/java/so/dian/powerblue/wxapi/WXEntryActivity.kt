/*
 * Receives WeChat SDK callbacks. Each incoming Intent goes to WxManager's API, which calls onReq
 * or onResp. The screen closes after either callback, or right away when the Intent cannot be
 * handled.
 */
package so.dian.powerblue.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import so.dian.framework.wechat.WxManager

/**
 * 微信回调页：WeChat 登录授权完成后回到这里，SendAuth.Resp 交给 WxManager，
 * 由它保存授权码并发出本地广播 WxConstants.ACTION_AUTH_FROM_WX
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the latest Intent when the activity is reused.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val api = WxManager.getInstance().api
        // With no API, or an Intent the SDK does not recognise, no callback will come, so the
        // screen closes at once.
        if (api == null || !api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        WxManager.getInstance().onResp(resp)
        finish()
    }
}
