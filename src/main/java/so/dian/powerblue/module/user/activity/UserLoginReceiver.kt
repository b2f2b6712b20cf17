/*
 * Broadcast receiver for the user screen that moves login forward one broadcast at a time. A
 * successful WeChat auth starts loading the WeChat user info. The user-info-loaded broadcast then
 * logs in with WeChat. A successful Ali auth logs in with Ali. Finishing the user-info fetch hides
 * the progress dialog and re-renders the screen. Logout clears the screen and offers a login
 * dialog. Each step updates the activity's progress dialog text, and a failed auth hides the
 * dialog.
 */
package so.dian.powerblue.module.user.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

import com.tencent.mm.opensdk.modelmsg.SendAuth

import so.dian.framework.alibaba.AliConstant
import so.dian.framework.dialog.BaseDialog
import so.dian.framework.user.UserContant
import so.dian.framework.wechat.WxConstants
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.user.UserLogin

class UserLoginReceiver(private val activity: UserActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        // Intents with no action are ignored, and so are actions not listed below.
        val action = intent.getAction() ?: return

        when (action) {
            WxConstants.ACTION_AUTH_FROM_WX -> {
                val extras = intent.extras
                val resp = SendAuth.Resp()
                resp.fromBundle(extras!!)
                // errCode 0 counts as a successful authorisation. Any other code ends the flow by
                // hiding the progress dialog.
                if (resp.errCode == 0) {
                    activity.dlgUtils.showProgressDialog("正在获取用户信息")
                    WxManager.getInstance().loadWXUserInfo()
                } else {
                    activity.dlgUtils.hideProgressDialog()
                }
            }
            // A missing result extra defaults to success, so login proceeds unless another result
            // is reported.
            AliConstant.ACTION_AUTH_FROM_ALI -> if (intent.getIntExtra(AliConstant.KEY_AUTH_RESULT, AliConstant.RESULT_SUCCESS) == AliConstant.RESULT_SUCCESS) {
                activity.dlgUtils.showProgressDialog("正在登录")
                UserLogin.loginWithAli(activity)
            } else {
                activity.dlgUtils.hideProgressDialog()
            }
            // Second WeChat step: login runs only after the user info has been loaded.
            WxConstants.ACTION_USER_INFO_LOADED -> {
                activity.dlgUtils.showProgressDialog("正在登录")
                UserLogin.loginWithWx(activity)
            }
            UserContant.ACTION_FINISH_GET_USER_INFO -> {
                activity.dlgUtils.hideProgressDialog()
                activity.renderUserInfo()
            }
            UserContant.ACTION_USER_LOGOUT -> {
                activity.clearUserInfo()
                // The login dialog cannot be dismissed by touching outside it. Each button shows a
                // progress dialog, starts its own auth and then closes the dialog.
                BaseDialog.Builder()
                        .layoutId(R.layout.dialog_login)
                        .setCanceledOnTouchOutside(false)
                        .initView { view: View, dialog: BaseDialog ->
                            view.findViewById<LinearLayout>(R.id.wxLogin).setOnClickListener(View.OnClickListener {
                                activity.dlgUtils.showProgressDialog("正在请求授权")
                                WxManager.getInstance().login()
                                dialog.dismiss()
                            })
                            view.findViewById<LinearLayout>(R.id.aliLogin).setOnClickListener(View.OnClickListener {
                                activity.dlgUtils.showProgressDialog("正在请求授权")
                                activity.viewModel.getAliLoginUrl()
                                dialog.dismiss()
                            })
                        }
                        .build()
                        .show(activity.supportFragmentManager, "dialog_login")

            }
        }
    }
}
