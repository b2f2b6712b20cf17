/*
 * Shows a payment-method dialog and hands the chosen pay-type constant to a callback.
 */
package so.dian.powerblue.utils

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import so.dian.powerblue.constant.PayConstant

object Contexts {

    /**
     * clickBlock runs only when an item is tapped; Cancel has a null listener, so closing the
     * dialog that way never calls it.
     */
    fun showPayDialog(context: Context, clickBlock: (Int) -> Unit) {
        AlertDialog
                .Builder(context)
                .setTitle("选择支付方式")
                .setItems(arrayOf("微信", "支付宝"), { _, i ->
                    val payType = if (i == 0)
                        // Index 0 is the first item, WeChat; any other index, here only 1, maps to
                        // Alipay.
                        PayConstant.PAY_TYPE_WE_CHAT_APP
                    else
                        PayConstant.PAY_TYPE_ALI_PAY_APP
                    clickBlock(payType)
                })
                .setNegativeButton("取消", null)
                .create()
                .show()
    }
}
