/*
 * Shows a web page under a toolbar, taking url, title and a canClose flag from the intent; the
 * flag decides how the toolbar is set up and whether back press leaves the screen. onCreate
 * prefixes the user agent, clears history, form data and cache, and turns on JavaScript and
 * storage. It then installs a listener that routes custom-scheme links, dial links and a member
 * page. Finally it writes the user's token cookie and loads the URL. The web view's resume and
 * pause follow the activity's, and the progress helper is dismissed on destroy.
 */
package so.dian.powerblue.module.common.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.config.AppConfig
import so.dian.framework.user.UserManager
import so.dian.framework.web.BridgeWebView
import so.dian.framework.web.VideoEnabledWebView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.activity.BuyVipActivity

/**
 * 功能简述:通用Web容器
 * 使用ToolBar作为Title
 */
class ToolbarWebActivity : ToolbarActivity() {
    private var mDlgUtil: ProgressDlgUtils? = null
    private var mWebView: VideoEnabledWebView? = null
    private var currUrl: String? = null
    /**
     * onCreate overwrites this, and a missing intent extra makes the screen closable.
     */
    private var canClose: Boolean = false //是否支持页面的关闭,默认支持关闭
    companion object {
        @JvmField var ROUTE_PATH  = "tool_web"
        fun getROUTE_PATH(): String {
            return ROUTE_PATH
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool_web)
        val url = intent.getStringExtra("url")
        val title = intent.getStringExtra("title")
        canClose = intent.getBooleanExtra("canClose", true)
        if (canClose) {
            setToolbar(R.id.toolBar)
        } else {
            // When the screen is not closable the toolbar is only looked up here, not passed
            // through setToolbar.
            mToolbar = findViewById(R.id.toolBar)
        }
        // Both branches must leave mToolbar non-null before the title is set.
        mToolbar!!.setTitle(title)
        setTitle(title)
        mWebView = findViewById(R.id.webView)
        setWebViewUserAgent(mWebView)
        mWebView?.clearHistory()
        mWebView?.clearFormData()
        mWebView?.clearCache(true)
        mWebView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        mWebView?.settings?.javaScriptEnabled = true
        mWebView?.settings?.domStorageEnabled = true
        mWebView?.settings?.databaseEnabled = true
        mWebView?.settings?.setAppCacheEnabled(true)
        mWebView?.settings?.builtInZoomControls = true
        mWebView?.settings?.saveFormData = true
        mDlgUtil = ProgressDlgUtils(this)
        mWebView?.setWebViewClientListener(object :BridgeWebView.WebViewClientListener{
            override fun shouldInterceptor(view: WebView, url: String): Boolean {
                // When the requested url is the member page, the purchase screen opens and the
                // web view steps back.
                if (!TextUtils.isEmpty(url) && url.contains("/map/member/open")){
                    //拦截后打开VIP界面购买
                    BuyVipActivity.start(this@ToolbarWebActivity,"1001")
                    mWebView?.goBack()
                    return true
                }
                return false
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!TextUtils.isEmpty(url) && url.startsWith("powerblue://")){
                    // Custom-scheme links close this screen and go to the system as a VIEW intent.
                    finish()
                    startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    return false
                }

                //如果是拨号
                if (!TextUtils.isEmpty(url) && url.startsWith("tel:")){
                    val intent = Intent(Intent.ACTION_DIAL)
                    val data = Uri.parse(url)
                    intent.data = data
                    startActivity(intent)
                    return true
                }

                // Every other link loads in this same view, so navigation stays inside the
                // container.
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
            }
        })
        currUrl = url
        // Cookies are written before loadUrl so the first request already carries the session.
        synCookies(url)
        mWebView!!.loadUrl(url)

    }


    override fun  onResume(){
        super.onResume()
        mWebView!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        mWebView!!.onPause()
    }

    override fun onBackPressed() {
        // When the screen is not closable, back press does nothing and does not walk the web
        // history.
        if (canClose)
            super.onBackPressed()
    }





    protected fun setWebViewUserAgent( webView: WebView?){
            val originUserAgent = webView!!.settings.userAgentString
            // Prepends a marker to the existing agent string, so "X" becomes "VendorApp;X".
            val newUserAgent = "VendorApp;" + originUserAgent
            webView.settings.userAgentString = newUserAgent
    }

    protected fun synCookies(url: String) {
        val sid = UserManager.getInstance().userInfo.userToken
        // Below API 21 the sync manager has to exist before sync is called further down.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this)
        }
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Existing cookies are cleared even when the user has no token, so a logged-out user loads
        // pages without a session cookie.
        cookieManager.removeAllCookie()// 移除
        cookieManager.removeSessionCookie()// 移除
        if (UserManager.getInstance().userInfo.hasUserToken()) {
            val cookie = "lhcSid=$sid; domain=vendor.example; expires=Fri, 25 Sep 2026 00:00:00 GMT"
            if (AppConfig.DEBUG) {
            }
            // The cookie always goes to the fixed host; it goes to the target url only when that
            // url's host lies in the cookie domain.
            cookieManager.setCookie("op.vendor.example", cookie)
            if (isCookieDomainHost(url)) {
                cookieManager.setCookie(url, cookie)// 指定要修改（新增）cookie的url
            }
            CookieSyncManager.createInstance(this).sync()
        }
    }

    private fun isCookieDomainHost(url: String?): Boolean {
        if (TextUtils.isEmpty(url)) return false
        // The host is lowercased, and it matches when it equals the domain or ends with a dot plus
        // the domain, so a host that merely ends with the same letters does not match.
        val host = Uri.parse(url).host?.lowercase() ?: return false
        return host == "vendor.example" || host.endsWith(".vendor.example")
    }
    override fun onDestroy() {
        Log.e("ToolbarWebActivity", "onDestroy")
        super.onDestroy()
        // mDlgUtil is always assigned in onCreate, so this hides any dialog still shown.
        mDlgUtil!!.hideProgressDialog()
    }
}
