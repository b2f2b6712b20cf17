/*
 * Shared base for payment view models. It keeps the chosen payway and the order response, and
 * turns local broadcasts from the WeChat and Alipay payment flows into true or false on
 * paySuccessLiveData. The receiver is registered in init, as soon as the model is built. It stays
 * registered until dettachFromActivity is called, so the owner has to call that to stop updates.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager

import com.tencent.mm.opensdk.modelpay.PayResp

import so.dian.framework.alibaba.AliConstant
import so.dian.framework.wechat.WxConstants
import so.dian.powerblue.app.BaseViewModel
import so.dian.powerblue.constant.PayConstant
import so.dian.powerblue.vo.OrderResp

abstract class PayViewModel(application: Application) : BaseViewModel(application) {
    var paywayLiveData = MutableLiveData<Int>()
    var paySuccessLiveData = MutableLiveData<Boolean>()
    var orderRespLiveData = MutableLiveData<OrderResp>()

    /**
     * Only the two payment actions change the flag; any other action leaves it untouched.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (WxConstants.ACTION_PAY_RESULT_WITH_WX == action) {
                val bundle = intent.extras!!
                val resp = PayResp()
                resp.fromBundle(bundle)
                // WeChat reports success as errCode 0; any other code posts false.
                paySuccessLiveData.value = resp.errCode == 0
            } else if (AliConstant.ACTION_PAY_RESULT_WITH_ALI == action) {
                // A missing result extra defaults to RESULT_SUCCESS, so a broadcast without it
                // counts as paid.
                val result = intent.getIntExtra(AliConstant.KEY_PAY_RESULT, AliConstant.RESULT_SUCCESS)
                paySuccessLiveData.value = result == AliConstant.RESULT_SUCCESS
            }
        }
    }

    var mBroadcastManager: LocalBroadcastManager? = null

    init {
        mBroadcastManager = LocalBroadcastManager.getInstance(application)
        val filter = IntentFilter().apply {
            addAction(WxConstants.ACTION_PAY_RESULT_WITH_WX)
            addAction(AliConstant.ACTION_PAY_RESULT_WITH_ALI)
        }
        mBroadcastManager!!.registerReceiver(mReceiver, filter)
        // This is the starting payway that subclasses send with their requests.
        paywayLiveData.value = PayConstant.PAY_TYPE_XIAODIAN
    }

    fun dettachFromActivity() {
        // Removes the receiver added in init; after this, broadcasts no longer change
        // paySuccessLiveData.
        mBroadcastManager?.unregisterReceiver(mReceiver)
    }
}
