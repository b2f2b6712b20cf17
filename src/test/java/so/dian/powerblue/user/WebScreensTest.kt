/*
 * Robolectric tests that drive the web screens the way a user would, and check the outcome through
 * the shadows. Each test opens a screen, taps rows of its right-hand drawer or calls its
 * WebViewClient directly, and feeds back activity results with receiveResult. The checks look at
 * the loaded URL, the intents the screen started, the latest dialog and the token held by the
 * UserManager singleton. Several tests set that token before opening the screen, because the
 * drawer actions and the page cookie read it. Background work is awaited with waitFor polls or by
 * idling the main looper, never with fixed sleeps alone.
 */
package so.dian.powerblue.user

import so.dian.framework.wechat.WxManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.javalong.rr.api.RetrofitHelper
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import so.dian.framework.activity.WebActivity
import so.dian.framework.config.AppConfig
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.powerblue.R
import so.dian.powerblue.module.common.activity.ToolbarWebActivity
import so.dian.powerblue.waitFor
import standin.StandinServer

/** The web drawer's actions, BaseWebActivity's links and back, ToolbarWebActivity. */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest {

    /**
     * Activities started from the application context rather than from an activity are recorded on
     * this object's shadow, so tests read shadowOf(app).nextStartedActivity for them.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Taps the web drawer's row [label]. */
    private fun WebActivity.drawer(label: String) {
        // Finds the drawer list inside the fragment placed in R.id.right; the !! fails the test at
        // once if that fragment has no view yet.
        val rv = fragmentManager.findFragmentById(so.dian.framework.R.id.right).view!!.findViewById<RecyclerView>(so.dian.framework.R.id.rv)
        // Lays the list out at a fixed 800×1920 so its rows are bound as children; first{} below
        // sees only children and throws NoSuchElementException when no row's tv_title equals the
        // label.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 1920)
        (0 until rv.childCount).map { rv.getChildAt(it) }
                .first { row -> row.findViewById<TextView>(so.dian.framework.R.id.tv_title)?.text == label }.performClick()
    }

    @Test
    fun drawerScanLogOutUploadLogAndTestNetwork() {
        // A token is set first so that the logout row at the end has something to clear;
        // hasUserToken() then turns false.
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        val web = openWeb()

        web.drawer("扫码")
        // The scan row starts an activity for a result; receiveResult hands the result to the
        // screen's onActivityResult with that request's code.
        val scan = shadowOf(web).nextStartedActivityForResult
        shadowOf(web).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result", StandinServer.baseUrl + "h5/scanned"))
        // A scanned URL on the app's own base URL is loaded in the same WebView; contrast
        // aScannedLinkOfAnotherSiteOpensInTheBrowser.
        assertEquals(StandinServer.baseUrl + "h5/scanned", shadowOf(web.webView()).lastLoadedUrl)

        web.drawer("日志上报")
        // The log upload shows its dialog only after a delay, so the test polls for it and then
        // dismisses it before tapping the next row.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()

        web.drawer("网络测试")
        // ProgressDialog is a subclass of AlertDialog, so the cast alone would also accept a
        // progress dialog; the title check is what makes this wait until the network-test result
        // dialog itself is showing.
        waitFor(20) { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.let { it.isShowing && shadowOf(it).title.toString() == "网络测试" } == true }

        web.drawer("退出")
        assertFalse(UserManager.getInstance().userInfo.hasUserToken())
    }

    @Test
    fun envResetReopensTheWebFromTheChosenEnv() {
        val web = openWeb()
        // setEnv opens the environment chooser for a result; an OK result with an empty Intent
        // makes the screen finish and start a new WebActivity from the application.
        web.setEnv()
        val env = shadowOf(web).nextStartedActivityForResult

        shadowOf(web).receiveResult(env.intent, Activity.RESULT_OK, Intent())

        assertTrue(web.isFinishing)
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, reopened.component!!.className)
        // The assertion expects an empty result to land on ENV_CUSTOM_IP followed by WEB_PROJECT.
        assertEquals(AppConfig.ENV_CUSTOM_IP + AppConfig.WEB_PROJECT, reopened.getStringExtra("url"))
    }

    @Test
    fun baseWebDialsOpensApksAndGoesBackThroughHistoryThenCloses() {
        val web = openWeb()
        val view = web.webView()
        val client = shadowOf(view).webViewClient

        // true means the WebView does not load the tel: link; the screen starts a dial intent
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).nextStartedActivity.action)
        // A link ending in .apk is handed to ACTION_VIEW; the return value is not checked here.
        client.shouldOverrideUrlLoading(view, StandinServer.baseUrl + "app.apk")
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).nextStartedActivity.action)

        // the engine's history (Robolectric's WebView records none on loadUrl): the first page, then a link's page
        listOf("h5/x", "h5/next").forEach { shadowOf(view).pushEntryToHistory(StandinServer.baseUrl + it) }
        // With two history entries the back button steps from h5/next to h5/x and the screen stays
        // open.
        web.findViewById<View>(so.dian.framework.R.id.webview_back).performClick()
        assertEquals(StandinServer.baseUrl + "h5/x", view.url)
        assertFalse(web.isFinishing)
        // Now at the first entry, there is no history left, so the system back press finishes the
        // screen instead of going back.
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }

    @Test
    fun toolbarWebShowsItsTitleAndHandlesItsLinks() {
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        // openToolWeb starts the screen from the application, hence shadowOf(app); the resulting
        // intent is passed to buildActivity so ToolbarWebActivity gets its extras.
        ModuleManager.getInstance().powerModule!!.openToolWeb("http://op.vendor.example/page", "会员", true)
        val screen = Robolectric.buildActivity(ToolbarWebActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("会员", screen.findViewById<so.dian.framework.view.XDToolbar>(R.id.toolBar).title)
        // The token set above reaches the page as the lhcSid cookie for that URL.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("http://op.vendor.example/page").contains("lhcSid=tok-10001"))

        val view = screen.findViewById<so.dian.framework.web.BridgeWebView>(R.id.webView)
        val client = shadowOf(view).webViewClient
        // The request is built by hand because shouldInterceptRequest takes a WebResourceRequest;
        // a main-frame GET to /map/member/open must lead to BuyVipActivity being started.
        client.shouldInterceptRequest(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://op.vendor.example/map/member/open")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(shadowOf(screen).nextStartedActivity.component!!.className.endsWith("BuyVipActivity"))

        client.shouldOverrideUrlLoading(view, "powerblue://user")
        assertTrue(screen.isFinishing)
        assertEquals(Uri.parse("powerblue://user"), shadowOf(screen).nextStartedActivity.data)
    }

    /** A scanned link of another site opens in the browser, not in the screen that gives pages the native bridge. */
    @Test
    fun aScannedLinkOfAnotherSiteOpensInTheBrowser() {
        val web = openWeb()
        web.drawer("扫码")
        val scan = shadowOf(web).nextStartedActivityForResult
        shadowOf(web).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result", "http://shop.other.example/menu"))
        // lastLoadedUrl stays at h5/x, the page the screen opened with, so the other site's link
        // was never loaded in the WebView.
        assertEquals(StandinServer.baseUrl + "h5/x", shadowOf(web.webView()).lastLoadedUrl)
        val browser = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://shop.other.example/menu", browser.dataString)
    }

    /** Binding an account from the drawer when it cannot finish: Alipay does not authorise, the server is out of reach. */
    @Test
    fun drawerBindingsThatCannotFinishEndTheirWait() {
        UserManager.getInstance().userInfo.userToken = "tok-expired"
        val web = openWeb()
        // Returns only when the latest dialog is a ProgressDialog that has closed; if another
        // dialog is latest, the as? cast gives null, null == false is false, and the wait goes on.
        fun waitShown() = waitFor { (ShadowDialog.getLatestDialog() as? android.app.ProgressDialog)?.isShowing == false }
        // Like drawer(), but it matches a row by tv_type instead of tv_title.
        fun bind(label: String) {
            val rv = web.fragmentManager.findFragmentById(so.dian.framework.R.id.right).view!!.findViewById<RecyclerView>(so.dian.framework.R.id.rv)
            rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 800, 1920)
            (0 until rv.childCount).map { rv.getChildAt(it) }
                    .first { row -> row.findViewById<TextView>(so.dian.framework.R.id.tv_type)?.text == label }.performClick()
        }

        bind("绑定支付宝")
        waitShown()

        // The network client is pointed at a local address the test expects to refuse connections,
        // so the second Alipay bind meets an unreachable server.
        RetrofitHelper.getInstance().init(app, "http://127.0.0.1:9/lhc/", false)
        bind("绑定支付宝")
        waitShown()

        // an error left to the thread's default handler ends the app on a phone
        val crashes = mutableListOf<Throwable>()
        // Errors thrown to this thread are collected instead of ending the run; the finally block
        // clears the handler so later tests keep the default behaviour.
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            bind("绑定微信")
            // errCode 0 is the WeChat SDK's success code, so the bind goes on to call the
            // unreachable server with the given code.
            WxManager.getInstance().onResp(SendAuth.Resp().apply { errCode = 0; code = "wx-code-10001"; state = "powerblue_login" })
            waitShown()
            val end = System.currentTimeMillis() + 1000 // the bind's refused connection answers at once
            // Idles the main looper for about a second in 20 ms steps, so the failing bind's
            // posted callbacks run inside the try, where any error they throw is caught.
            while (System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    /** A toolbar whose layout sets its title colour shows the title in that colour. */
    @Test
    fun toolbarTitleTakesTheLayoutsColour() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val toolbar = so.dian.framework.view.XDToolbar(screen, Robolectric.buildAttributeSet()
                .addAttribute(so.dian.framework.R.attr.xd_ui_tb_titleTextColor, "#ff336699").build())
        toolbar.title = "会员"
        // single() requires exactly one TextView child and throws if the toolbar has none or
        // several.
        val title = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().single()
        // In Kotlin 0xff336699 is a Long; toInt() keeps the low 32 bits, giving the ARGB int
        // -13408615, which is what the TextView reports.
        assertEquals(0xff336699.toInt(), title.currentTextColor)
    }
}
