/*
 * Keeps one WeChat session for the whole process. init() must run before anything else, because it
 * stores the application context, the app id and the registered IWXAPI; send(), broadcast() and
 * the token request all read these. The auth code that onResp captures is the only link between a
 * sign-in and a later loadWXUserInfo() call. That call takes a copy of the code, runs two blocking
 * GETs on an IO thread, and replaces userInfo on the main thread.
 */
package so.dian.framework.wechat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.alibaba.fastjson.JSONObject
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlin.jvm.JvmStatic

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * WeChat sign-in and pay over the WeChat open SDK. login() sends a SendAuth.Req, pay() a PayReq; WeChat answers
 * through the app's wxapi.WXEntryActivity / WXPayEntryActivity, which hand the response to [onResp]. [onResp] keeps
 * the auth code and sends ACTION_AUTH_FROM_WX / ACTION_PAY_RESULT_WITH_WX with the response's bundle.
 * loadWXUserInfo() trades the code for an access token and reads the user at [apiBaseUrl], then sends
 * ACTION_USER_INFO_LOADED.
 */
class WxManager private constructor() : IWXAPIEventHandler {

    companion object {
        private const val TAG = "WxManager"

        /**
         * Kotlin code uses instance. Java sees this getter as sharedInstance(), which keeps it
         * apart from the explicit getInstance() below; both return the same object.
         */
        @get:JvmName("sharedInstance")
        val instance = WxManager()

        @JvmStatic
        fun getInstance(): WxManager {
            return instance
        }
    }

    /**
     * Stays null until init() sets it to the application context. While it is null, toasts and
     * broadcasts are skipped.
     */
    var context: Context? = null
        private set

    /**
     * Stays null until init(). Before that, login() and pay() send nothing and show nothing,
     * because context is null too.
     */
    var api: IWXAPI? = null
        private set

    var appId: String? = null
        private set

    /** Base of WeChat's web API; runs and tests point it at the stand-in server. */
    var apiBaseUrl: String = WxConstants.API_BASE_URL

    /** The code of the last successful SendAuth.Resp. */
    var authCode: String? = null

    /**
     * Java reads this getter as currentUserInfo(), since getUserInfo() is declared by hand below.
     * It starts as a WxUserInfo with every field null, and only a successful loadWXUserInfo()
     * replaces it.
     */
    @get:JvmName("currentUserInfo")
    var userInfo: WxUserInfo = WxUserInfo()
        private set

    fun getUserInfo(): WxUserInfo {
        return userInfo
    }

    private val client = OkHttpClient()

    /**
     * Calling this again replaces the context, the app id and the api with new ones.
     */
    fun init(context: Context, appId: String) {
        this.context = context.applicationContext
        this.appId = appId
        api = WXAPIFactory.createWXAPI(this.context, appId, true)
        api!!.registerApp(appId)
    }

    fun login() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The fixed state travels with the request, but onResp does not compare it.
        req.state = "powerblue_login"
        send(req)
    }

    fun pay(payMap: PayMap) {
        val req = PayReq()
        // A null or empty appid from the server falls back to the id given to init(). For example,
        // appid "" becomes the init() appId.
        req.appId = if (TextUtils.isEmpty(payMap.appid)) appId else payMap.appid
        req.partnerId = payMap.partnerid
        req.prepayId = payMap.prepayid
        req.packageValue = payMap.packageValue
        req.nonceStr = payMap.noncestr
        req.timeStamp = payMap.timestamp
        req.sign = payMap.sign
        req.signType = payMap.signType
        send(req)
    }

    private fun send(req: BaseReq) {
        val wxApi = api
        // The toast only shows when context is set, and sendReq still runs whenever api is
        // non-null.
        if (wxApi == null || !wxApi.isWXAppInstalled) {
            context?.let { Toast.makeText(it, "未安装微信", Toast.LENGTH_SHORT).show() }
        }
        wxApi?.sendReq(req)
    }

    /**
     * Requests that come from WeChat are ignored.
     */
    override fun onReq(req: BaseReq) {
    }

    /** A WeChat response: an auth response keeps its code and is broadcast as ACTION_AUTH_FROM_WX, a pay response as ACTION_PAY_RESULT_WITH_WX. */
    override fun onResp(resp: BaseResp) {
        // Response types other than sign-in and pay return early, with no broadcast.
        val action = when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // Failed or cancelled sign-ins are still broadcast, but they leave the previous
                // authCode in place.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    authCode = (resp as SendAuth.Resp).code
                }
                WxConstants.ACTION_AUTH_FROM_WX
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> WxConstants.ACTION_PAY_RESULT_WITH_WX
            else -> return
        }
        val bundle = Bundle()
        // Receivers can rebuild the SDK response from the intent extras.
        resp.toBundle(bundle)
        broadcast(Intent(action).putExtras(bundle))
    }

    /** Reads the WeChat user for the last auth code and broadcasts ACTION_USER_INFO_LOADED. */
    fun loadWXUserInfo() {
        // The code is read once, here. A sign-in that finishes while the request runs is not
        // picked up until the next call.
        val code = authCode
        Observable.fromCallable { fetchUserInfo(code) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // userInfo is replaced before the broadcast goes out, so receivers read the
                    // new value.
                    userInfo = it
                    broadcast(Intent(WxConstants.ACTION_USER_INFO_LOADED))
                }, {
                    // Every failure ends here: a bad URL, a network error, unreadable JSON, or a
                    // missing token or openid. The user only gets a log line and a toast, and
                    // nothing is broadcast.
                    Log.e(TAG, "loadWXUserInfo", it)
                    context?.let { ctx -> Toast.makeText(ctx, "获取微信用户信息失败", Toast.LENGTH_SHORT).show() }
                })
    }

    private fun fetchUserInfo(code: String?): WxUserInfo {
        val tokenUrl = HttpUrl.get(apiBaseUrl).newBuilder("sns/oauth2/access_token")!!
                .addQueryParameter("appid", appId ?: "")
                .addQueryParameter("code", code ?: "")
                .addQueryParameter("grant_type", "authorization_code")
                .build()
        val token = getJson(tokenUrl)
        // WeChat reports errors as a JSON body without access_token. A missing token therefore
        // becomes an exception that carries the whole body.
        val accessToken = token.getString("access_token")
                ?: throw IllegalStateException("sns/oauth2/access_token: " + token.toJSONString())
        val userUrl = HttpUrl.get(apiBaseUrl).newBuilder("sns/userinfo")!!
                .addQueryParameter("access_token", accessToken)
                .addQueryParameter("openid", token.getString("openid") ?: "")
                .build()
        val user = getJson(userUrl)
        if (user.getString("openid") == null) {
            throw IllegalStateException("sns/userinfo: " + user.toJSONString())
        }
        val info = WxUserInfo()
        info.openid = user.getString("openid")
        // When sns/userinfo leaves unionid out, the value from the token response is used.
        info.unionid = user.getString("unionid") ?: token.getString("unionid")
        info.nickname = user.getString("nickname")
        info.headimgurl = user.getString("headimgurl")
        return info
    }

    /**
     * This call blocks until the response arrives, so it runs only inside fetchUserInfo on the IO
     * thread. use closes the response even if parsing fails.
     */
    private fun getJson(url: HttpUrl): JSONObject {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            return JSONObject.parseObject(response.body()!!.string())
        }
    }

    /**
     * Before init() the intent is dropped. Broadcasts stay inside the app.
     */
    private fun broadcast(intent: Intent) {
        val ctx = context ?: return
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
    }
}
