package so.dian.powerblue.user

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

    private val app = RuntimeEnvironment.getApplication()

    /** Taps the web drawer's row [label]. */
    private fun WebActivity.drawer(label: String) {
        val rv = fragmentManager.findFragmentById(so.dian.framework.R.id.right).view!!.findViewById<RecyclerView>(so.dian.framework.R.id.rv)
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 1920)
        (0 until rv.childCount).map { rv.getChildAt(it) }
                .first { row -> row.findViewById<TextView>(so.dian.framework.R.id.tv_title)?.text == label }.performClick()
    }

    @Test
    fun drawerScanLogOutUploadLogAndTestNetwork() {
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        val web = openWeb()

        web.drawer("扫码")
        val scan = shadowOf(web).nextStartedActivityForResult
        shadowOf(web).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("result", StandinServer.baseUrl + "h5/scanned"))
        assertEquals(StandinServer.baseUrl + "h5/scanned", shadowOf(web.webView()).lastLoadedUrl)

        web.drawer("日志上报")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()

        web.drawer("网络测试")
        waitFor(20) { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.let { it.isShowing && shadowOf(it).title.toString() == "网络测试" } == true }

        web.drawer("退出")
        assertFalse(UserManager.getInstance().userInfo.hasUserToken())
    }

    @Test
    fun envResetReopensTheWebFromTheChosenEnv() {
        val web = openWeb()
        web.setEnv()
        val env = shadowOf(web).nextStartedActivityForResult

        shadowOf(web).receiveResult(env.intent, Activity.RESULT_OK, Intent())

        assertTrue(web.isFinishing)
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, reopened.component!!.className)
        assertEquals(AppConfig.ENV_CUSTOM_IP + AppConfig.WEB_PROJECT, reopened.getStringExtra("url"))
    }

    @Test
    fun baseWebDialsOpensApksAndGoesBackThroughHistoryThenCloses() {
        val web = openWeb()
        val view = web.webView()
        val client = shadowOf(view).webViewClient

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).nextStartedActivity.action)
        client.shouldOverrideUrlLoading(view, StandinServer.baseUrl + "app.apk")
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).nextStartedActivity.action)

        // the engine's history (Robolectric's WebView records none on loadUrl): the first page, then a link's page
        listOf("h5/x", "h5/next").forEach { shadowOf(view).pushEntryToHistory(StandinServer.baseUrl + it) }
        web.findViewById<View>(so.dian.framework.R.id.webview_back).performClick()
        assertEquals(StandinServer.baseUrl + "h5/x", view.url)
        assertFalse(web.isFinishing)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }

    @Test
    fun toolbarWebShowsItsTitleAndHandlesItsLinks() {
        UserManager.getInstance().userInfo.userToken = "tok-10001"
        ModuleManager.getInstance().powerModule!!.openToolWeb("http://op.vendor.example/page", "会员", true)
        val screen = Robolectric.buildActivity(ToolbarWebActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("会员", screen.findViewById<so.dian.framework.view.XDToolbar>(R.id.toolBar).title)
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("http://op.vendor.example/page").contains("lhcSid=tok-10001"))

        val view = screen.findViewById<so.dian.framework.web.BridgeWebView>(R.id.webView)
        val client = shadowOf(view).webViewClient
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
}
