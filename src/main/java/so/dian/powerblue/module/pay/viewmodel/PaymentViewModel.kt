/*
 * Listens for WeChat and Alipay payment result broadcasts and exposes the outcome as a Boolean
 * LiveData. Unlike PayViewModel, nothing is registered until registerPayStatusCallback runs.
 * onCleared unregisters the receiver when the view model is discarded.
 */
package so.dian.powerblue.module.pay.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager

import com.tencent.mm.opensdk.modelpay.PayResp

import so.dian.framework.alibaba.AliConstant
import so.dian.framework.wechat.WxConstants

class PaymentViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * 是否成功支付
     */
    internal val paySuccessLiveData by lazy { MutableLiveData<Boolean>() }

    /**
     * Registers the receiver for both payment actions and returns paySuccessLiveData, where the
     * receiver posts each result.
     */
    fun registerPayStatusCallback(): LiveData<Boolean> {
        LocalBroadcastManager.getInstance(app).apply {
            registerReceiver(mReceiver, IntentFilter().apply {
                addAction(WxConstants.ACTION_PAY_RESULT_WITH_WX)
                addAction(AliConstant.ACTION_PAY_RESULT_WITH_ALI)
            })
        }
        return paySuccessLiveData
    }

    /**
     * Created on first use; registerPayStatusCallback and onCleared both refer to this single
     * instance.
     */
    private val mReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (WxConstants.ACTION_PAY_RESULT_WITH_WX == action) {
                    val bundle = intent.extras!!
                    val resp = PayResp()
                    resp.fromBundle(bundle)
                    // errCode 0 posts true; any other value posts false.
                    paySuccessLiveData.value = resp.errCode == 0
                } else if (AliConstant.ACTION_PAY_RESULT_WITH_ALI == action) {
                    // A missing result extra is read as RESULT_SUCCESS, so it posts true.
                    val result = intent.getIntExtra(AliConstant.KEY_PAY_RESULT, AliConstant.RESULT_SUCCESS)
                    paySuccessLiveData.value = result == AliConstant.RESULT_SUCCESS
                }
            }
        }
    }

    override fun onCleared() {
        //注销广播
        LocalBroadcastManager.getInstance(app).apply {
            unregisterReceiver(mReceiver)
        }
    }
}
