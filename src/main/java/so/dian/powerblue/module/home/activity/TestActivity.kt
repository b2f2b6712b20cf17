/*
 * Drives a login screen that starts WeChat or Alipay authorization from two buttons and then
 * follows the result through local broadcasts until the user is logged in and sent to the map. If
 * a user token already exists, onCreate goes straight to the map and registers no receiver.
 * Otherwise mReceiver is registered for five actions and stays registered until onDestroy. The
 * receiver moves each flow one step per action: an auth result leads to loading user info (WeChat)
 * or to login (Alipay), loaded WeChat info leads to login, and either login action opens the map.
 * ProgressDlgUtils shows a message for each step and is hidden when authorization fails.
 */
package so.dian.powerblue.module.home.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button

import com.javalong.rr.api.RetrofitHelper
import com.tencent.mm.opensdk.modelmsg.SendAuth

import io.reactivex.functions.Consumer

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.BaseActivity
import so.dian.framework.alibaba.AliConstant
import so.dian.framework.alibaba.AliPayUtil
import so.dian.framework.api.CommonApi
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserContant
import so.dian.framework.user.UserManager
import so.dian.framework.wechat.WxConstants
import so.dian.framework.wechat.WxManager
import so.dian.powerblue.R
import so.dian.powerblue.user.UserLogin

class TestActivity : BaseActivity() {


    /**
     * Stays null when a token already exists, so the unregister call in onDestroy does nothing in
     * that case.
     */
    var mBroadcastManager: LocalBroadcastManager?=null
    var dlgUtil:ProgressDlgUtils?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        // Created before the click listeners and the receiver are set up; they all reach it
        // through safe calls.
        dlgUtil = ProgressDlgUtils(this)
        findViewById<Button>(R.id.btWechat)
                .setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        dlgUtil?.showProgressDialog("正在请求授权")
                        WxManager.getInstance().login()
                    }
                })
        findViewById<Button>(R.id.btAlipay)
                .setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        dlgUtil?.showProgressDialog("正在请求授权")
                        // Fetches an Alipay login URL string from CommonApi, and each emitted
                        // string is passed to AliPayUtil.authV2 to start authorization with it.
                        RetrofitHelper.getInstance().getApi(CommonApi::class.java)
                                .getAlipayLoginUrl()
                                .subscribe(object : Consumer<String>{
                                    @Throws(Exception::class)
                                    override fun accept(authInfo: String) {
                                        val util = AliPayUtil(activity)
                                        util.authV2(activity,authInfo)
                                    }
                                }, Consumer<Throwable> { dlgUtil?.hideProgressDialog() })
                    }
                })

        // The button listeners above are set either way; only registering the receiver depends on
        // there being no token.
        if(UserManager.getInstance().userInfo.hasUserToken()){
            ModuleManager.getInstance().powerModule!!.gotoMap()
        }else {
            //注册微信登陆和阿里登陆
            mBroadcastManager = LocalBroadcastManager.getInstance(this);
            val intentFilter = IntentFilter()
            intentFilter.addAction(UserContant.ACTION_ALI_USER_LOGIN);
            intentFilter.addAction(UserContant.ACTION_WX_USER_LOGIN);
            intentFilter.addAction(WxConstants.ACTION_AUTH_FROM_WX);
            intentFilter.addAction(AliConstant.ACTION_AUTH_FROM_ALI);
            intentFilter.addAction(WxConstants.ACTION_USER_INFO_LOADED);
            mBroadcastManager?.registerReceiver(mReceiver, intentFilter)
        }
    }

    /**
     * Held as a property so the same instance is passed to both registerReceiver and
     * unregisterReceiver.
     */
    var mReceiver: BroadcastReceiver = object:BroadcastReceiver(){
        override fun onReceive(context: Context?, data: Intent?) {
            if(data == null){
                return
            }
            val action = data?.action
            if(action ==null) return
            if(UserContant.ACTION_WX_USER_LOGIN == action ||
                    UserContant.ACTION_ALI_USER_LOGIN == action){
                ModuleManager.getInstance().powerModule!!.gotoMap()
            }else if(WxConstants.ACTION_AUTH_FROM_WX ==action){
                //微信授权结果
                val bundle:Bundle = data.extras!!
                // Rebuilds the WeChat SDK response from the broadcast extras; errCode 0 is the
                // SDK's success code, and any other code just hides the dialog.
                val resp = SendAuth.Resp()
                resp.fromBundle(bundle)
                if (resp.errCode == 0){
                    dlgUtil?.showProgressDialog("正在获取用户信息")
                    WxManager.getInstance().loadWXUserInfo()
                }else{
                    dlgUtil?.hideProgressDialog()
                }
            }else if( AliConstant.ACTION_AUTH_FROM_ALI ==action){
                // A missing result extra defaults to RESULT_SUCCESS, so it is treated as a
                // successful authorization.
                if(data.getIntExtra(AliConstant.KEY_AUTH_RESULT,AliConstant.RESULT_SUCCESS)
                        == AliConstant.RESULT_SUCCESS){
                    dlgUtil?.showProgressDialog("正在登录")
                    UserLogin.loginWithAli(this@TestActivity)
                }else{
                    dlgUtil?.hideProgressDialog()
                }
            }else if(WxConstants.ACTION_USER_INFO_LOADED == action){
                // The dialog is shown again here rather than hidden, because login follows
                // directly.
                dlgUtil?.showProgressDialog("正在登录")
                UserLogin.loginWithWx(this@TestActivity)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        mBroadcastManager?.unregisterReceiver(mReceiver)
    }
}
