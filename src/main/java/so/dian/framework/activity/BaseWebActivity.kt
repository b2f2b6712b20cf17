/*
 * Hosts a web page in a video-capable WebView inside a drawer layout, with a title bar of back,
 * close, refresh and more buttons, and leaves user agent, URL handling, JS handler registration
 * and the more menu to subclasses. onCreate reads the "url" extra and finishes at once if it is
 * empty. Otherwise it wires a chrome client that mirrors page titles and toggles fullscreen for
 * video, and a client listener that routes links to the dialer, an external viewer, a PDF opener
 * or handleUrl. Each finished page re-registers the JS handlers. Back presses walk the WebView
 * history, and on the login or root page a second press within two seconds exits the process.
 */
package so.dian.framework.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import so.dian.framework.R
import so.dian.framework.module.ModuleManager
import so.dian.framework.view.IconTextView
import so.dian.framework.web.BridgeWebView
import so.dian.framework.web.VideoEnabledWebChromeClient
import so.dian.framework.web.VideoEnabledWebView

abstract class BaseWebActivity : BaseActivity() {
    /**
     * Start address from the launching intent's "url" extra; onCreate finishes when it is null or
     * empty, so the later url!! in onCreate cannot fail.
     */
    private var url: String? = null
    /**
     * Time in milliseconds of the last back press on the login or root page; it starts at zero, so
     * the first such press always shows the hint, because the current time minus zero is far above
     * 2000.
     */
    private var firstTime: Long = 0

    /**
     * Kept as a field so onConfigurationChanged can pass this activity to it again.
     */
    internal var webChromeClient: VideoEnabledWebChromeClient? = null

    /**
     * Title bar views are bound in onCreate before handViewBackAndForward runs, which dereferences
     * them with !! and would throw if called earlier.
     */
    internal var webTitle: TextView? = null
    protected var webRefresh: TextView? = null
    internal var webBack: TextView? = null
    protected var webClose: TextView? = null
    internal var webMore: TextView? = null


    internal var llCustom: LinearLayout? = null

    protected var mDrawerLayout: DrawerLayout? = null


    /**
     * WrongConstant is suppressed for this method; the progress feature requested first enables
     * the window progress bar that onProgressChanged feeds.
     */
    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        // 必须在setcontentview上面
        window.requestFeature(Window.FEATURE_PROGRESS)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_web)


        val intent = getIntent()
        val bundle = intent.extras
        // bundle!! throws if the activity was started with no extras at all; a missing or empty
        // url key is handled just below by finishing.
        url = bundle!!.getString("url")

        // Returning right after finish skips all view binding, so the title views and the chrome
        // client stay null for this instance.
        if (TextUtils.isEmpty(url)) {
            finish()
            return
        }

        val mWebView = findViewById<VideoEnabledWebView>(R.id.webView)


        // 配置自定义ua
        setWebViewUserAgent(mWebView)

        mDrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)

        val loadingView = layoutInflater.inflate(R.layout.status_loading, null)

        // Built from the non-video and video layouts, the inflated loading view and the same
        // WebView; only the title and progress callbacks are overridden here.
        webChromeClient = object : VideoEnabledWebChromeClient(findViewById<RelativeLayout>(R.id.nonVideoLayout), findViewById<RelativeLayout>(R.id.videoLayout), loadingView, findViewById<VideoEnabledWebView>(R.id.webView)) {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Titles starting with "http" are skipped so a raw address never replaces the last
                // readable title; empty titles are skipped too.
                if (!TextUtils.isEmpty(title) && !title.startsWith("http")) {
                    // 设置webview的标题栏标题
                    webTitle!!.text = title
                }
            }

            override fun onProgressChanged(view: WebView, progress: Int) {
                this@BaseWebActivity.setProgress(progress * 1000)
            }
        }
        // Entering fullscreen ORs FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON into the window flags
        // and reapplies them; leaving ANDs with each inverse, clearing only those two bits so
        // other window flags survive.
        webChromeClient!!.setOnToggledFullscreen(object : VideoEnabledWebChromeClient.ToggledFullscreenCallback {
            override fun toggledFullscreen(fullscreen: Boolean) {
                // 全屏时隐藏状态栏并保持亮屏，退出全屏时恢复
                if (fullscreen) {
                    val attrs = window.attributes
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    window.attributes = attrs
                    // Low profile dims the system bars on API 14 and above; older versions rely on
                    // the window flags alone.
                    if (Build.VERSION.SDK_INT >= 14) {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    }
                } else {
                    val attrs = window.attributes
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                    window.attributes = attrs
                    if (Build.VERSION.SDK_INT >= 14) {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                    }
                }

            }
        })
        webChromeClient!!.setActivity(this)
        (findViewById<VideoEnabledWebView>(R.id.webView)).webChromeClient = webChromeClient
        (findViewById<VideoEnabledWebView>(R.id.webView)).setWebViewClientListener(object : BridgeWebView.WebViewClientListener {
            // Runs after each page finishes loading, so registerHandler is called once per page
            // rather than once per activity.
            override fun onPageFinished(view: WebView, url: String) {
                // 注册handler，用于js调用
                registerHandler()
            }

            // Checks run in order: tel links, then .apk links, then .pdf links, and everything
            // else goes to handleUrl; returning true tells the WebView not to load the address
            // itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // 拨打电话
                if (!TextUtils.isEmpty(url) && url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    val it = Intent(Intent.ACTION_DIAL)
                    it.data = Uri.parse(url)
                    startActivity(it)
                    return true
                }

                //直接更新
                if (!TextUtils.isEmpty(url) && url.endsWith(".apk")) {
                    // A failure to start a viewer, such as no app handling the address, is caught
                    // and printed instead of crashing the activity.
                    try {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return false
                }

                //打开pdf
                if (!TextUtils.isEmpty(url) && url.endsWith(".pdf")) {
                    // operatorModule!! throws if the module manager holds no operator module.
                    val operatorModule = ModuleManager.getInstance().operatorModule
                    operatorModule!!.openPdf(this@BaseWebActivity, url)
                    return false
                }

                // close is false for links followed inside the page, while the first load in
                // onCreate passes true.
                this@BaseWebActivity.handleUrl(view, url, false)
                return true
            }

            // No request is intercepted by this class.
            override fun shouldInterceptor(view: WebView, url: String): Boolean {
                return false
            }
        })

        (findViewById<VideoEnabledWebView>(R.id.webView)).clearHistory()
        (findViewById<VideoEnabledWebView>(R.id.webView)).clearFormData()
        (findViewById<VideoEnabledWebView>(R.id.webView)).clearCache(true)

        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.javaScriptEnabled = true
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.domStorageEnabled = true
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.databaseEnabled = true
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.setAppCacheEnabled(true)
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.builtInZoomControls = true
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.saveFormData = true

        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.useWideViewPort = true
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.loadWithOverviewMode = true
        (findViewById<VideoEnabledWebView>(R.id.webView)).settings.setGeolocationEnabled(true)
        (findViewById<VideoEnabledWebView>(R.id.webView)).requestFocus()



        (findViewById<VideoEnabledWebView>(R.id.webView)).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // Before KitKat the database path is pointed at the external cache directory, and only
        // when that directory exists, since it is null when external storage is unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if ((findViewById<VideoEnabledWebView>(R.id.webView)).getContext().getExternalCacheDir() != null) {
                (findViewById<VideoEnabledWebView>(R.id.webView)).settings.databasePath = (findViewById<VideoEnabledWebView>(R.id.webView)).getContext().getExternalCacheDir().getAbsolutePath()
            }
        }

        // 初始化title
        webTitle = findViewById<TextView>(R.id.webview_title)
        // The four buttons are IconTextView instances found by id but stored in TextView fields.
        webBack = findViewById<IconTextView>(R.id.webview_back)
        webClose = findViewById<IconTextView>(R.id.webview_close)
        webRefresh = findViewById<IconTextView>(R.id.webview_refresh)
        webMore = findViewById<IconTextView>(R.id.webview_more)


        llCustom = findViewById<LinearLayout>(R.id.ll_custom)

        // Click listeners are attached only after all four buttons are bound above, as the method
        // dereferences them with !!.
        handViewBackAndForward()
        // 启动加载页面
        handleUrl(findViewById<VideoEnabledWebView>(R.id.webView), url!!, true)


    }


    /**
     * Resumes the WebView together with the activity.
     */
    override fun onResume() {
        super.onResume()
        (findViewById<VideoEnabledWebView>(R.id.webView)).onResume()

    }

    /**
     * Pauses the WebView while the activity is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        (findViewById<VideoEnabledWebView>(R.id.webView)).onPause()

    }

    /**
     * Hands this activity to the chrome client again after a configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        webChromeClient!!.setActivity(this)
    }

    /**
     * Called in onCreate before any page loads, to set the user agent on the WebView.
     */
    protected abstract fun setWebViewUserAgent(webView: WebView)

    /**
     * Loads or otherwise handles an address; close is true only for the starting address from
     * onCreate.
     */
    protected abstract fun handleUrl(view: WebView, url: String, close: Boolean)

    /**
     * Called after every page finishes loading.
     */
    protected abstract fun registerHandler()

    /**
     * Receives the clicked more button as its view.
     */
    protected abstract fun showMore(view: View)

    /**
     * Not called anywhere in this class.
     */
    protected abstract fun synCookies(url: String)

    /**
     * An empty current url, as before anything has loaded, swallows the press entirely.
     */
    override fun onBackPressed() {
        val currentUrl = (findViewById<VideoEnabledWebView>(R.id.webView)).url

        if (TextUtils.isEmpty(currentUrl)) {
            return
        }

        // On the login page or the site root, back needs two presses within 2000 ms: a press 3
        // seconds after the last only shows the hint and resets firstTime, while one 1.5 seconds
        // later exits.
        if (currentUrl.startsWith("https://o.app.example/login") || currentUrl == "https://o.app.example/") {
            //如果两次按键时间间隔大于2秒，则不退出
            if (System.currentTimeMillis() - firstTime > 2000) {
                toast("再按一次退出程序")
                //更新firstTime
                firstTime = System.currentTimeMillis()
            } else {
                //两次按键小于2秒时，退出应用
                finish()
                // System.exit ends the whole process, not just this activity.
                System.exit(0)
            }
            return
        }

        // Elsewhere, history is walked first and the activity finishes only when there is nothing
        // to go back to.
        if ((findViewById<VideoEnabledWebView>(R.id.webView)).canGoBack()) {

            (findViewById<VideoEnabledWebView>(R.id.webView)).goBack()
            // The title is read right after goBack, which loads asynchronously, so it may still
            // show the old page's title until onReceivedTitle updates it.
            if (webTitle != null) {
                webTitle!!.text = (findViewById<VideoEnabledWebView>(R.id.webView)).title
            }

        } else {
            finish()
        }
    }

    /**
     * Back reuses onBackPressed with its history and double-press rules, close finishes without
     * looking at history, refresh reloads the current page, and more delegates to showMore.
     */
    fun handViewBackAndForward() {
        webBack!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()

            }
        })

        webClose!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })


        webRefresh!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (findViewById<VideoEnabledWebView>(R.id.webView)).reload()
            }
        })

        webMore!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@BaseWebActivity.showMore(v)
            }
        })


    }

    /**
     * A relaunch carrying a non-empty url loads it in the existing WebView; an intent without one
     * leaves the page unchanged, and the url field keeps the first address.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val bundle = intent?.extras

        val newUrl = bundle?.getString("url")

        if (!TextUtils.isEmpty(newUrl)) {
            if ((findViewById<VideoEnabledWebView>(R.id.webView)) != null) {
                (findViewById<VideoEnabledWebView>(R.id.webView)).loadUrl(newUrl!!)
            }
        }

    }

    companion object {

        private val TAG = "BaseWebActivity"
    }
}
