/*
 * Drives WebActivity's JavaScript bridge from the page's side and reads what the bridge sends
 * back. openWeb() builds the activity from the intent openUrl starts and reports the page as
 * finished. call() posts a message through the bridge's JavaScript interface with a fresh callback
 * id, and returns a check that parses toPage() only when its responseId matches. reply() polls
 * that check with waitTicking until it yields a reply. The tests cover simple handlers, dialogs
 * answered by a click, payment, BLE exchanges, firmware update progress, activity results for
 * image upload and scanning, Bluetooth state broadcasts, and a location listener that asks again.
 */
package so.dian.powerblue.user

import so.dian.framework.map.location.LocationInfo
import so.dian.framework.map.location.AMapLocationManager
import android.bluetooth.BluetoothAdapter
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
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
import org.robolectric.shadows.ShadowToast
import so.dian.common.utils.DateUtils
import so.dian.framework.R
import so.dian.framework.activity.WebActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.user.UserManager
import so.dian.framework.web.BridgeWebView
import so.dian.powerblue.giveFix
import so.dian.powerblue.waitFor
import standin.StandinServer
import java.io.File

/** Opens a stand-in page in WebActivity as openUrl(http...) does and lets the page finish loading. */
fun openWeb(path: String = "h5/x"): WebActivity {
    val url = StandinServer.baseUrl + path
    ModuleManager.getInstance().powerModule!!.openUrl(url)
    // openUrl only starts the activity, so the intent is taken from the application and built into
    // a live WebActivity.
    val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
    val view = web.webView()
    // Calls the WebView client's onPageFinished directly with the same url, as a finished page
    // load would.
    shadowOf(view).webViewClient.onPageFinished(view, url)
    return web
}

fun WebActivity.webView(): BridgeWebView = findViewById(R.id.webView)

/**
 * Counter shared by every call() in the process, so callback ids never repeat within a run, even
 * across tests.
 */
private var calls = 0

/**
 * The page calls handler [name] with [data] as its script does, through the JavaScript interface the bridge added;
 * returns a check for the reply that reached the page.
 */
fun WebActivity.call(name: String, data: String = "{}"): () -> JSONObject? {
    // The first call gives cb1, the next cb2, and so on.
    val id = "cb${++calls}"
    val bridge = shadowOf(webView()).getJavascriptInterface(BridgeWebView.JS_INTERFACE)
    // The interface's postMessage is invoked by reflection with the JSON a page script sends:
    // handlerName, data as a string rather than an object, and callbackId.
    bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, JSONObject().fluentPut("handlerName", name).fluentPut("data", data).fluentPut("callbackId", id).toJSONString())
    // Idling runs the handler's main-thread work, so a handler that answers at once has replied
    // before call() returns.
    shadowOf(Looper.getMainLooper()).idle()
    return {
        shadowOf(Looper.getMainLooper()).idle()
        // The check idles again and answers null until the last evaluated script is the reply with
        // this call's id, then parses its responseData string; a later event sent to the page
        // hides the reply again.
        toPage().takeIf { it["responseId"] == id }?.let { JSON.parseObject(it.getString("responseData")) }
    }
}

/** The last message the bridge gave the page: the JSON in the JavaScript the WebView last evaluated. */
fun WebActivity.toPage(): JSONObject = JSON.parseObject((shadowOf(webView()).lastEvaluatedJavascript ?: "")
        .substringAfter("_handleMessageFromNative(", "{}").removeSuffix(");}"))

/** [waitFor] that also moves the main looper's clock, for the app's delayed posts (BLE packets, the box's answers). */
fun waitTicking(seconds: Int = 10, done: () -> Boolean) =
        waitFor(seconds) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); done() }

/** Waits for the reply of a [call]. */
fun (() -> JSONObject?).reply(seconds: Int = 10): JSONObject {
    var r: JSONObject? = null
    // Keeps the first non-null result of the check.
    waitTicking(seconds) { r = this(); r != null }
    // If the wait ends with no reply, the !! throws.
    return r!!
}

/** WebActivity's JS-bridge handlers: a page message reaches the handler and its reply the page's callback. */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun simpleHandlersReplyToThePage() {
        val web = openWeb()

        // getDate replies with the current date in the yyyy-MM-dd pattern.
        assertEquals(DateUtils.time2String("yyyy-MM-dd", System.currentTimeMillis()), web.call("getDate").reply()["data"])
        val now = System.currentTimeMillis()
        // now is taken before the call, so the reported time must fall 0 to 5000 ms after it.
        assertTrue(web.call("getTimeStamp").reply().getLongValue("data") - now in 0..5000)
        // Availability follows the adapter calls: false before openBluetoothAdapter, true after
        // it.
        assertEquals(false, web.call("getBluetoothAdapterState").reply().getJSONObject("data")["available"])
        assertEquals(true, web.call("openBluetoothAdapter").reply()["success"])
        assertEquals(true, web.call("getBluetoothAdapterState").reply().getJSONObject("data")["available"])
        assertEquals(true, web.call("closeBluetoothAdapter").reply()["success"])
        assertEquals(true, web.call("closeBLEConnection").reply()["success"])

        // The token arrives URL-encoded, with %2D for the hyphen, and must be stored decoded as
        // tok-10001.
        web.call("setUser", "{\"token\":\"tok%2D10001\",\"userId\":\"10001\",\"phone\":\"13800000001\"}")
        assertEquals("tok-10001", UserManager.getInstance().userInfo.userToken)

        // An eight-byte Base64 image is enough for saveImage to report success with a toast.
        web.call("saveImage", "{\"image\":\"" + Base64.encodeToString(ByteArray(8), Base64.NO_WRAP) + "\"}")
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())

        web.call("updateNavigation", "{\"items\":[{\"icon\":\"${StandinServer.baseUrl}img/i.png\",\"action\":\"share\",\"parameters\":{}}]}")
        val custom = web.findViewById<android.widget.LinearLayout>(R.id.ll_custom)
        assertEquals(View.VISIBLE, custom.visibility)
        // One navigation item adds exactly one view to ll_custom, and webview_more is hidden while
        // custom items show.
        assertEquals(1, custom.childCount)
        assertEquals(View.GONE, web.findViewById<View>(R.id.webview_more).visibility)
        web.call("resetNavigation")
        // resetNavigation hides the custom area again.
        assertEquals(View.GONE, custom.visibility)

        web.call("close")
        // close finishes the activity at once.
        assertTrue(web.isFinishing)
    }

    @Test
    fun selectTimeAndGetLocationReplyWhenAnswered() {
        val web = openWeb()
        val time = web.call("selectTime", "{\"timeEnabled\":true,\"dateEnabled\":false,\"selectedTime\":\"08:30:00\"}")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The reply holds two-digit hours and minutes only.
        assertTrue(time.reply().getString("data").matches(Regex("\\d\\d:\\d\\d")))

        giveFix(30.2741, 120.1551)
        // getLocation replies with latitude then longitude, joined by a comma.
        assertEquals("30.2741,120.1551", web.call("getLocation").reply()["data"])
    }

    @Test
    fun payWithAlipayRepliesUnpaid() {
        val web = openWeb()
        val reply = web.call("pay", "{\"orderId\":\"O1\",\"alipayUrl\":\"app_id=2021000000000000&biz_content=x\"}").reply()
        // With an Alipay url the reply is unpaid and echoes the orderId.
        assertEquals(false, reply["success"])
        assertEquals("O1", reply["orderId"])
        // With no alipayUrl the reply is unpaid too.
        assertEquals(false, web.call("pay", "{\"orderId\":\"O2\"}").reply()["success"])
    }

    @Test
    fun bleHandlersTalkToTheBox() {
        val web = openWeb()
        // The adapter is opened before connecting, as a page would do.
        web.call("openBluetoothAdapter").reply()
        val c = web.call("createBLEConnection", "{\"mac\":\"C8FD19002002\"}").reply()
        assertEquals(true, c["success"])
        val sent = web.call("sendDataViaBLE", "{\"msg\":\"0102030405\",\"msgType\":1,\"mac\":\"C8FD19002002\"}").reply()
        assertEquals(true, sent["success"])
        // A successful send replies with a non-empty msg from the box.
        assertTrue(sent.getJSONObject("data").getString("msg").isNotEmpty())
    }

    @Test
    fun updateFirewareRunsToDone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val web = openWeb()
        // The call itself is not awaited; progress comes back as onUpdateFireware events pushed to
        // the page.
        web.call("updateFireware", "{\"deviceNo\":\"D2002\"}")
        val states = mutableListOf<Int>()
        waitTicking(60) {
            // Each poll reads the last message sent to the page and records its state when it is
            // an update event; the wait ends on state 5 or 6.
            web.toPage().takeIf { it["handlerName"] == "onUpdateFireware" }
                    ?.let { states += JSON.parseObject(it.getString("data")).getIntValue("state") }
            states.lastOrNull() in 5..6
        }
        // The same message can be read on several polls, so distinct() drops repeats; the states
        // must run 1 to 5 in order, without 6.
        assertEquals(listOf(1, 2, 3, 4, 5), states.distinct())
    }

    @Test
    fun uploadImageAndScanCodeReplyWithTheirResults() {
        val web = openWeb()
        val upload = web.call("uploadImage", "{\"maxCount\":1}")
        // uploadImage starts a picker for result, and the picked path is fed back as that
        // activity's result.
        val pick = shadowOf(web).nextStartedActivityForResult
        val photo = File(app.cacheDir, "p.jpg").apply { writeBytes(ByteArray(64)) }
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("images", arrayListOf(photo.path)))
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // The confirm dialog's positive button is pressed on every poll until the upload reply
        // arrives.
        waitFor { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); upload() != null }
        // The uploaded file's url lies under the server's img/upload/.
        assertTrue(upload()!!.getJSONArray("data").getString(0).startsWith(StandinServer.baseUrl + "img/upload/"))

        val scan = web.call("scanCode")
        // scanCode starts a scanner for result, and its result string comes back as the reply's
        // data.
        val scanner = shadowOf(web).nextStartedActivityForResult
        shadowOf(web).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("result", "B1001"))
        assertEquals("B1001", scan.reply()["data"])
    }

    /** Switching the phone's Bluetooth on or off is told to the page. */
    @Test
    fun bluetoothSwitchedOnOrOffIsToldToThePage() {
        val web = openWeb()
        // A state broadcast with STATE_OFF is sent as the system would send it.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onBluetoothAdapterStateChange", web.toPage()["handlerName"])
        // The event's data is a JSON string holding its own data object, in which available must
        // be false.
        assertEquals(false, JSON.parseObject(web.toPage().getString("data")).getJSONObject("data")["available"])
    }

    /** A location listener may ask again from its own answer: it gets the next fix. */
    @Test
    fun aLocationListenerThatAsksAgainGetsTheNextFix() {
        giveFix(30.2741, 120.1551)
        val fixes = mutableListOf<Double>()
        // On its first fix the listener sets up a new fix and calls updateLocation again from
        // inside onLocationChanged.
        AMapLocationManager.getInstance().updateLocation(object : AMapLocationManager.LocationChangedListener {
            override fun onLocationChanged(location: LocationInfo) {
                fixes += location.latitude
                if (fixes.size == 1) {
                    giveFix(30.2746, 120.1622)
                    AMapLocationManager.getInstance().updateLocation(this)
                }
            }
            override fun onLocationUpdateFailed() {}
        })
        waitTicking { fixes.size == 2 }
        // The manager must deliver that second fix to the same listener, giving exactly two
        // latitudes in order.
        assertEquals(listOf(30.2741, 30.2746), fixes)
    }
}
