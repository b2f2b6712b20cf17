package so.dian.powerblue.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import so.dian.framework.wechat.WxManager

/**
 * WeChat opens this screen with the result of a payment (PayReq sent by WxManager.pay). The SDK reads the
 * PayResp from the Intent; it goes to WxManager, which sends it on as the local broadcast
 * WxConstants.ACTION_PAY_RESULT_WITH_WX that the pay screens listen for.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val api = WxManager.getInstance().api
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
