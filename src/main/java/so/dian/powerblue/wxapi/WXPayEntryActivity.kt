package so.dian.powerblue.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import so.dian.framework.wechat.WxConstants
import so.dian.framework.wechat.WxManager

/**
 * WeChat opens this screen with the result of a payment (PayReq sent by WxManager.pay). The SDK reads the
 * PayResp from the Intent and hands it to onResp, which sends it on as the local broadcast
 * WxConstants.ACTION_PAY_RESULT_WITH_WX (extras: PayResp.toBundle) that the pay screens listen for.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WxManager.getInstance().api ?: WXAPIFactory.createWXAPI(this, WxManager.getInstance().appId)
        if (!api!!.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (api?.handleIntent(intent, this) != true) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val bundle = Bundle()
            resp.toBundle(bundle)
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent(WxConstants.ACTION_PAY_RESULT_WITH_WX).putExtras(bundle))
        }
        finish()
    }
}
