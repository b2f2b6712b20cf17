package so.dian.powerblue.pay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.view.View
import com.alibaba.fastjson.JSONObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import so.dian.framework.AppManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.module.home.activity.ScanActivity
import so.dian.powerblue.waitFor
import so.dian.powerblue.wxapi.WXPayEntryActivity
import standin.StandinServer

/** Helpers of the pay tests: sign-in, the next started screen, a scan, the stand-in's data, a WeChat payment. */

val pay get() = ModuleManager.getInstance().payModule!!

/**
 * Like waitFor, but the main looper's clock follows the real time, so posted delays (dialog steps, countdowns) run too.
 */
fun runFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    var last = System.currentTimeMillis()
    while (true) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        last = now
        if (done()) return
        if (now > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** Waits for the next screen the app starts (from the application or [from]) and checks its class. */
fun started(cls: Class<out Activity>, from: Activity? = null, seconds: Int = 10): Intent {
    val shadow = if (from != null) shadowOf(from) else shadowOf(RuntimeEnvironment.getApplication())
    runFor(seconds) { shadow.peekNextStartedActivity() != null }
    val intent = shadow.nextStartedActivity
    assertEquals(cls.name, intent.component?.className ?: intent.toString())
    return intent
}

private val opened = mutableListOf<ActivityController<out Activity>>()

/** Builds and starts the screen [intent] names; [closeAll] destroys it at the end. */
fun <T : Activity> open(cls: Class<T>, intent: Intent = started(cls)): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened.add(it) }.get()

/** The user comes back to this screen (onPause, onResume). */
fun Activity.backTo() {
    opened.first { it.get() === this }.pause().resume()
}

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** Opens the scanner as the map's scan button does and scans a device's code; BoxActionHelper picks the screen. */
fun scan(code: String) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    ModuleManager.getInstance().powerModule!!.gotoScanCharge()
    open(ScanActivity::class.java).handleResult(Result(code, null, null, BarcodeFormat.QR_CODE))
}

fun user(id: String): JSONObject = StandinServer.state!!.objs("users").first { it["userId"] == id }
fun orders(userId: String, kind: String) = StandinServer.state!!.objs("orders").filter { it["userId"] == userId && it["kind"] == kind }
fun payments(purpose: String) = StandinServer.state!!.objs("payments").filter { it["purpose"] == purpose }

/** WeChat reports the pending [purpose] payment paid: the server settles it, WXPayEntryActivity sends the result. */
fun wxPaid(purpose: String) {
    waitFor { payments(purpose).any { it["status"] == "pending" } }
    StandinServer.state!!.settle(payments(purpose).last { it["status"] == "pending" })
    Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get().onResp(PayResp().apply { errCode = 0 })
}

/** Finishes and destroys what is left on the app's stack (polling screens keep polling otherwise). */
fun closeAll() {
    opened.forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
    AppManager.instance.activities.clear()
}

fun box(no: String): JSONObject = StandinServer.state!!.box(no)!!
fun rates(): JSONObject = StandinServer.state!!.rates

/** The first RecyclerView under [root] (the list screens build theirs in code). */
fun recycler(root: android.view.View): android.support.v7.widget.RecyclerView =
        if (root is android.support.v7.widget.RecyclerView) root
        else (0 until (root as android.view.ViewGroup).childCount).asSequence()
                .mapNotNull { runCatching { recycler(root.getChildAt(it)) }.getOrNull() }.first()

fun Activity.list() = recycler(window.decorView)

/** Taps row [position] of the list, laid out. */
fun android.support.v7.widget.RecyclerView.tap(position: Int) = laidOut().findViewHolderForAdapterPosition(position)!!.itemView.performClick()

fun android.support.v7.widget.RecyclerView.laidOut() = apply {
    measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
}
