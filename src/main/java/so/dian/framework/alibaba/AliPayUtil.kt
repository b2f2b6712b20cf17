/*
 * Runs Alipay SDK payment and authorization calls on background threads and reports their results
 * as local broadcasts. pay and authV2 each start a new Thread that blocks on the SDK call. That
 * thread then posts the result map to mHandler as a Message tagged SDK_PAY_FLAG or SDK_AUTH_FLAG.
 * The handler runs on the constructing thread's Looper, wraps the map in PayResult or AuthResult,
 * shows toasts for some pay outcomes, and sends a broadcast carrying an AliConstant action and a
 * success or fail extra. A successful auth also stores the user id and auth code in companion
 * fields shared by all instances.
 */
package so.dian.framework.alibaba

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask

/**
 * mActivity is used only as the Context for toasts and LocalBroadcastManager; the SDK tasks use
 * the activity passed to pay or authV2.
 */
class AliPayUtil(private val mActivity: Activity) {

    /**
     * Handler() binds to the Looper of the thread that creates this object, so AliPayUtil must be
     * built on a thread with a Looper, normally the main thread, where the toasts and broadcasts
     * then run.
     */
    internal val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    // msg.obj is cast on the assumption that it is the map returned by payV2, as
                    // posted by pay.
                    @SuppressWarnings("unchecked")
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    val resultInfo = payResult.result// 同步返回需要验证的信息
                    // Only "9000" yields RESULT_SUCCESS; for example "8000" shows its toast and
                    // then still sends RESULT_FAIL.
                    val resultStatus = payResult.resultStatus
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付成功
                        val action = AliConstant.ACTION_PAY_RESULT_WITH_ALI
                        val intent = Intent(action)
                        intent.putExtra(AliConstant.KEY_PAY_RESULT, AliConstant.RESULT_SUCCESS)
                        // LocalBroadcastManager delivers only to receivers registered in this
                        // app's process for this action.
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(
                                intent)
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_LONG).show()

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            if (TextUtils.equals(resultStatus, "6001")) {
                                Toast.makeText(mActivity, "您已取消付款", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(mActivity, "支付失败，请重试", Toast.LENGTH_LONG).show()
                            }
                        }
                        // Every status other than "9000" reaches this fail broadcast after its
                        // toast.
                        val action = AliConstant.ACTION_PAY_RESULT_WITH_ALI
                        val intent = Intent(action)
                        intent.putExtra(AliConstant.KEY_PAY_RESULT, AliConstant.RESULT_FAIL)
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(
                                intent)
                    }
                }
                SDK_AUTH_FLAG -> {
                    @SuppressWarnings("unchecked")
                    val authResult = AuthResult(msg.obj as Map<String, String>, true)
                    // Both checks must pass, so status "9000" with any result code other than
                    // "200" is treated as failure.
                    val resultStatus = authResult.resultStatus

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200")) {
                        // 保存alipay_open_id和授权码
                        sAlipayUserId = authResult.alipayOpenId
                        // These companion fields are overwritten by each successful auth and are
                        // left unchanged when an auth fails.
                        sAuthCode = authResult.authCode
                        val action = AliConstant.ACTION_AUTH_FROM_ALI
                        val intent = Intent(action)
                        intent.putExtra(AliConstant.KEY_AUTH_RESULT, AliConstant.RESULT_SUCCESS)
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(
                                intent)
                    } else {
                        // 其他状态值则为授权失败
                        val action = AliConstant.ACTION_AUTH_FROM_ALI
                        val intent = Intent(action)
                        intent.putExtra(AliConstant.KEY_AUTH_RESULT, AliConstant.RESULT_FAIL)
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(
                                intent)
                    }
                }
                SDK_CHECK_FLAG -> {

                }
            }
        }
    }

    //订单支付结果的回调
    interface PayCallback {
        fun success()

        fun failure(error: Error)
    }

    /**
     * The Runnable blocks on payV2 off the main thread, and its result reaches the handler only
     * through the posted message.
     */
    fun pay(activity: Activity, payInfo: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(activity)
            val result = alipay.payV2(payInfo, true)
            Log.i("msp", result.toString())

            val msg = Message()
            // The what tag selects the branch in mHandler, so each flag value must stay distinct.
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Follows the same thread-then-message path as pay, tagged SDK_AUTH_FLAG instead.
     */
    fun authV2(activity: Activity, authInfo: String) {
        val authRunnable = Runnable {
            // 构造AuthTask 对象
            val authTask = AuthTask(activity)
            // 调用授权接口，获取授权结果
            val result = authTask.authV2(authInfo, true)
            val msg = Message()
            msg.what = SDK_AUTH_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 必须异步调用
        val authThread = Thread(authRunnable)
        authThread.start()
    }

    companion object {

        var ACTION_PAY_RESULT = "com.meidalife.shz.ACTION_PAY_RESULT"
            private set
        var TAG_PAY_RESULT = "result"
            private set
        var TAG_ERROR_CODE = "errCode"
            private set
        var TAG_PAY_WAY = "payway"
            private set
        var TAG_PAY_TYPE = "type"
            private set
        var TAG_NEED_PAY = "needPay"
            private set
        var TAG_PAY_CALLBACK = "callback"
            private set

        /**
         * These are static and shared across all AliPayUtil instances, holding only the latest
         * successful auth.
         */
        var sAlipayUserId: String? = null
        var sAuthCode: String? = null
        private var SDK_PAY_FLAG = 1
        private var SDK_CHECK_FLAG = 2
        private var SDK_AUTH_FLAG = 3
    }
}
