/*
 * Logs the user in through a WeChat or Alipay server call, copies the returned identity and token
 * into the shared UserManager record, and reports the outcome with a local broadcast. After a
 * successful login, getUserInfo fetches the fuller profile, fills in mobile and membership fields,
 * and then sends a finish broadcast. A failed login shows a toast and broadcasts a failed state. A
 * failed profile fetch only shows a toast. Both login methods read credentials that WxManager or
 * AliPayUtil must already hold.
 */
package so.dian.powerblue.user

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.widget.Toast

import com.javalong.rr.api.RetrofitHelper

import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.user.UserContant
import so.dian.framework.user.UserManager
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.api.ServerApi

object UserLogin {

    private val TAG = "UserLogin"

    private var STRING_SIGN_IN_ERROR = "登录失败，请重试"

    fun loginWithWx(context: Context) {
        val userInfo = WxManager.getInstance().getUserInfo()
        val api = RetrofitHelper.getInstance().getApi(ServerApi::class.java)
        // Each !! throws NullPointerException at once if a WeChat field is missing, before any
        // request is made and before any broadcast is sent.
        api.loginWx(userInfo.openid!!, userInfo.unionid!!, userInfo.nickname!!,
                userInfo.headimgurl!!)
                .subscribe({
                    val userManager = UserManager.getInstance().getUserInfo()
                    userManager.id = it.userId
                    userManager.nick = it.nick
                    // Only the login responses set userToken; getUserInfo leaves it alone, so the
                    // token survives the later profile refresh.
                    userManager.userToken = it.returnToken
                    userManager.avatar = it.picUrl
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent().apply {
                                action = UserContant.ACTION_WX_USER_LOGIN
                                putExtra(UserContant.KEY_LOGIN_STATE, UserContant.STATE_SUCCESS)
                            })
                    // The profile fetch starts after the success broadcast, so listeners of the
                    // login action may read the record before mobile or membership data arrive.
                    getUserInfo(context)
                }, {
                    // The error's text is shown when present; the fixed sign-in message covers a
                    // null error.
                    Toast.makeText(context, it?.toString() ?: STRING_SIGN_IN_ERROR, Toast.LENGTH_SHORT).show()
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent().apply {
                                action = UserContant.ACTION_WX_USER_LOGIN
                                putExtra(UserContant.KEY_LOGIN_STATE, UserContant.STATE_FAILED)
                            })
                })
    }

    fun loginWithAli(context: Context) {
        val api = RetrofitHelper.getInstance().getApi(ServerApi::class.java)
        // The Alipay user id and auth code come from static fields that must be set before this
        // call, or !! throws before the request.
        api.loginAli(AliPayUtil.sAlipayUserId!!, AliPayUtil.sAuthCode!!)
                .subscribe({
                    val userManager = UserManager.getInstance().getUserInfo()
                    userManager.id = it.userId
                    userManager.nick = it.nick
                    userManager.userToken = it.returnToken
                    userManager.avatar = it.picUrl
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent().apply {
                                action = UserContant.ACTION_ALI_USER_LOGIN
                                putExtra(UserContant.KEY_LOGIN_STATE, UserContant.STATE_SUCCESS)
                            })
                    getUserInfo(context)
                }, {
                    Toast.makeText(context, it?.toString() ?: STRING_SIGN_IN_ERROR, Toast.LENGTH_SHORT).show()
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent().apply {
                                action = UserContant.ACTION_ALI_USER_LOGIN
                                putExtra(UserContant.KEY_LOGIN_STATE, UserContant.STATE_FAILED)
                            })
                })
    }

    fun getUserInfo(context: Context) {
        RetrofitHelper.getInstance().getApi(ServerApi::class.java)
                .getUserInfo()
                .subscribe({
                    val userManager = UserManager.getInstance().getUserInfo()
                    // These overwrite the id, nick and avatar written at login with the values
                    // from this response.
                    userManager.id = it.userId
                    userManager.nick = it.nick
                    userManager.avatar = it.picUrl
                    userManager.mobile = it.mobile
                    userManager.isMember = it.isMember
                    userManager.growGrade = it.growGrade
                    userManager.memberType = it.memberType
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent().apply {
                                // This broadcast carries no state extra and is sent only on
                                // success.
                                action = UserContant.ACTION_FINISH_GET_USER_INFO
                            })
                }, {
                    // No broadcast is sent here, so a listener waiting for the finish action hears
                    // nothing on failure.
                    Toast.makeText(context, it?.toString() ?: "获取用户信息失败", Toast.LENGTH_SHORT).show()
                })
    }

}
