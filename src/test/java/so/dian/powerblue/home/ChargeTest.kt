/*
 * Exercises the charge screens against StandinServer. Each test signs a user in, adjusts that
 * user's orders in the server state through order(), and opens a screen through PowerModule or
 * Router. It then follows the screens the app starts. started waits for the next recorded start
 * and checks its class, open builds that activity through its lifecycle, and waitFor pumps the
 * main looper while server replies arrive. Report flows chain scanToReport, which opens the
 * scanner and hands it a code, with attachPhoto, which runs the picker and the upload. rotate and
 * idle serve the rotation test, which checks that recreated screens keep one layout and leave no
 * timer running.
 */
package so.dian.powerblue.home

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModelProviders
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import so.dian.framework.module.ModuleManager
import so.dian.framework.module.Router
import so.dian.powerblue.R
import so.dian.powerblue.module.charge.activity.ChargeDetailActivity
import so.dian.powerblue.module.charge.activity.ChargeTimeActivity
import so.dian.powerblue.module.charge.activity.ChargingActivity
import so.dian.powerblue.module.charge.activity.NotBorrowActivity
import so.dian.powerblue.module.charge.activity.NotChargingActivity
import so.dian.powerblue.module.charge.activity.NotReturnActivity
import so.dian.powerblue.module.charge.activity.OldChargingActivity
import so.dian.powerblue.module.charge.activity.ReturnChargeActivity
import so.dian.powerblue.module.charge.activity.ReturnCommitSuccessActivity
import so.dian.powerblue.module.charge.activity.ScanToExceptionActivity
import so.dian.powerblue.module.charge.activity.UnableActivity
import so.dian.powerblue.module.charge.viewmodel.ChargeTimeViewModel
import so.dian.powerblue.module.charge.viewmodel.OldChargeViewModel
import so.dian.powerblue.module.user.activity.FeedbackExceptionActivity
import so.dian.powerblue.waitFor
import java.io.File
import so.dian.powerblue.order
import so.dian.powerblue.signIn

/** Charging screens, the order bill, and the reports by scan with a photo, ending on return_commit. */
@RunWith(RobolectricTestRunner::class)
class ChargeTest {
    /**
     * A getter, so the module is read from ModuleManager on every use instead of once when the
     * test object is built.
     */
    private val power get() = ModuleManager.getInstance().powerModule!!

    /** A running desk charge for user 10001 on D2001 (its old order, given 30 more minutes). */
    private fun deskChargeRunning() {
        // 30 * 60_000 = 1,800,000 ms ahead of now makes the order run. The countdown screens then
        // show a remaining time starting with "29:" once a tick lands.
        order("D202401020002")["endTime"] = System.currentTimeMillis() + 30 * 60_000L
    }

    /** Takes a photo through the picker and uploads it to the stand-in, as the camera icon does. */
    private fun UnableActivity.attachPhoto() {
        // Storage permission is granted first, so the photo icon goes on to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        findViewById<View>(R.id.iconPhoto).performClick()
        // The picker is started for a result, and its intent is needed to send that result back.
        val pick = shadowOf(this).nextStartedActivityForResult
        // A 64-byte temp file is what gets uploaded as the photo.
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The chosen path goes back under the images extra, the form the screen reads the picker's
        // choice from.
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("images", arrayListOf(photo.path)))
        // The upload goes over the network. The success toast comes first, then the dialog's
        // positive button is pressed, and only afterwards is uploadImageUrl set.
        waitFor { ShadowToast.getTextOfLatestToast() == "上传成功" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for uploadImageUrl means a later commit goes out with the uploaded image.
        waitFor { uploadImageUrl != null }
        // Clears starts recorded during the photo step, so the next started() call sees only
        // screens the report flow opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    /** Opens scan_to_exception for the report [type] on order [orderNo] and scans [code]. */
    private fun scanToReport(type: Int, orderNo: String, code: String): ScanToExceptionActivity {
        // Camera permission is granted before the scanner screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // gotoScanCode starts ScanToExceptionActivity. The type decides where a scanned code
        // leads: 1 to NotReturnActivity, 0 to NotBorrowActivity, 2 to ReturnChargeActivity.
        power.gotoScanCode("B1001", orderNo, type)
        // The code goes in straight through handleResult, so no camera frame is needed.
        return open(ScanToExceptionActivity::class.java, started(ScanToExceptionActivity::class.java)).apply { scan(code) }
    }

    @Test
    fun batteryChargeShowsUsedTimeCostRulesReportsAndLost() {
        signIn("tok-10002") // P3005 rented an hour ago
        power.gotoBatteryCharging(30.2741, 120.1551)
        val page = open(ChargeTimeActivity::class.java, started(ChargeTimeActivity::class.java))
        // The server reply fills the used-time field, and the wait lasts until it shows the
        // hour-old rental's time.
        waitFor { page.findViewById<TextView>(R.id.tvUseDay)?.text == "1小时0分钟" }
        assertTrue(page.findViewById<TextView>(R.id.tvPrice).text.isNotEmpty())

        // The rules link opens an AlertDialog whose message carries the cost rules.
        page.findViewById<View>(R.id.llRuleClick).performClick()
        assertEquals("新用户首单前5分钟免费开通会员5小时内免费归还后自动结算",
                (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Reporting a battery not returned starts the scanner with type 1 and the running order's
        // number.
        page.findViewById<View>(R.id.llBatteryReturn).performClick()
        val report = started(ScanToExceptionActivity::class.java)
        assertEquals(1, report.getIntExtra("type", -1))
        assertEquals("B202401030003", report.getStringExtra("orderNo"))

        // The confirm action sits on the view with id tv_cancel. Once it is pressed, the server
        // moves the order's phase to lost.
        page.findViewById<View>(R.id.llBatteryLost).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick() // "确认"
        waitFor { order("B202401030003")["phase"] == "lost" }
    }

    @Test
    fun deskChargeCountsDownAndReportsAnError() {
        signIn("tok-10001")
        deskChargeRunning()
        power.gotoCharging()
        val page = open(ChargeTimeActivity::class.java, started(ChargeTimeActivity::class.java))
        // With 30 minutes set as the end, the countdown reads "29:" after its first tick.
        waitFor { page.findViewById<TextView>(R.id.tvLastTime)?.text?.startsWith("29:") == true }
        page.findViewById<View>(R.id.icError).performClick()
        // The error icon starts the feedback screen from the page itself, so the start is read
        // from the page's shadow rather than the application's.
        val report = started(FeedbackExceptionActivity::class.java, page)
        assertEquals("D2001", report.getStringExtra("deviceNo"))
        assertEquals(15, report.getIntExtra("deviceType", 0))
    }

    @Test
    fun olderChargingScreensAndTheOrderBill() {
        signIn("tok-10002")
        power.openUrl("powerblue://charging")
        val charging = open(ChargingActivity::class.java, started(ChargingActivity::class.java))
        // User 10002 has a battery out, so the charging screen fills its money field from that
        // order's reply.
        waitFor { charging.findViewById<TextView>(R.id.tvMoney).text.isNotEmpty() }

        signIn("tok-10001")
        deskChargeRunning()
        Router.sharedRouter().open(OldChargingActivity.ROUTE_PATH, Bundle()) // no deviceInfo: it asks the server
        val old = open(OldChargingActivity::class.java, started(OldChargingActivity::class.java))
        waitFor { old.findViewById<TextView>(R.id.tvLeftTime)?.visibility == View.VISIBLE }
        // The desk password is split across several text views, and joined they must give the
        // order's password.
        assertEquals("4821", old.findViewById<View>(R.id.deskPwdView).texts().joinToString(""))

        // Type 1 with a battery order number opens that order's bill, and the paid status appears
        // once the reply is drawn.
        power.gotoChargeDetail(1, "B202401010001")
        val bill = open(ChargeDetailActivity::class.java, started(ChargeDetailActivity::class.java))
        waitFor { bill.findViewById<TextView>(R.id.tvStatus).text == "已支付" }
        // texts() gathers every TextView string in the top detail block, and one of them must be
        // the amount label.
        assertTrue("订单金额" in bill.findViewById<LinearLayout>(R.id.llTopDetail).texts())
    }

    @Test
    fun notReturnedReportByScanWithPhotoEndsOnReturnCommit() {
        signIn("tok-10002")
        // Type 1 reports a battery not returned. Scanning a box code leads to NotReturnActivity
        // with that box's number.
        scanToReport(1, "B202401030003", "https://qr.example/lhc/b/B1001")
        val intent = started(NotReturnActivity::class.java)
        assertEquals("B1001", intent.getStringExtra("boxNo"))
        val page = open(NotReturnActivity::class.java, intent)
        val reasons = page.findViewById<RadioGroup>(R.id.rgReason)
        // The reasons come from the server, so the group fills only after the reply; three are
        // expected.
        waitFor { reasons.childCount == 3 }
        (reasons.getChildAt(0) as RadioButton).performClick()
        page.attachPhoto()
        // Committing with a reason and a photo records the battery as returned to B1001, so the
        // order's phase ends as done.
        page.findViewById<View>(R.id.tvCommit).performClick()
        val done = open(ReturnCommitSuccessActivity::class.java, started(ReturnCommitSuccessActivity::class.java))
        assertEquals("提交成功", done.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("done", order("B202401030003")["phase"]) // returned to B1001
    }

    @Test
    fun notBorrowedReportCancelsTheOrderAndReturnChargeNeedsABoxCode() {
        signIn("tok-10002")
        order("B202401030003")["phase"] = "take" // the box opened but nothing came out
        // Type 0 reports a battery not borrowed.
        scanToReport(0, "B202401030003", "https://qr.example/lhc/b/B1001")
        val page = open(NotBorrowActivity::class.java, started(NotBorrowActivity::class.java))
        page.attachPhoto()
        page.findViewById<View>(R.id.tvCommit).performClick()
        val done = open(ReturnCommitSuccessActivity::class.java, started(ReturnCommitSuccessActivity::class.java))
        assertEquals("已取消订单", done.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The not-borrowed report cancels the order in the server state.
        assertEquals("cancel", order("B202401030003")["phase"])

        val scan = scanToReport(2, "B202401030003", "https://qr.example/lhc/d/D2001") // not a box: refused
        // The refusal shows as a dialog while the scanner screen stays open, so a second scan can
        // follow on the same screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        scan.scan("https://qr.example/lhc/b/B1001")
        val returnCharge = started(ReturnChargeActivity::class.java)
        assertEquals("B1001", returnCharge.getStringExtra("deviceNo"))
        // Passing true opens ReturnChargeActivity in the failure state, whose report title is
        // checked below.
        power.gotoReturnCharge("B1001", "B202401030003", true)
        val failed = open(ReturnChargeActivity::class.java, started(ReturnChargeActivity::class.java))
        assertEquals("充电宝归还失败", failed.findViewById<TextView>(R.id.tvReportTitle).text.toString())

        power.gotoNotCharging()
        // NotChargingActivity only has to open through its lifecycle without error.
        open(NotChargingActivity::class.java, started(NotChargingActivity::class.java))
    }

    /** Rotates [screen] and waits until the new screen's own request replaces the value [live] kept. */
    private fun <T> rotate(screen: ActivityController<*>, live: LiveData<T>) {
        // The old value is kept so the wait can tell when a new request has replaced it. !==
        // compares identity, so an equal but fresh answer still counts.
        val kept = live.value
        screen.recreate()
        waitFor { live.value !== kept }
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Pumps the main looper for ms milliseconds, because the condition only turns true once
        // that time has passed.
        waitFor { System.currentTimeMillis() > end }
    }

    @Test
    fun chargingScreenScanButtonsWaitForTheOrder() {
        signIn("tok-10001") // no power bank rented: no order comes
        power.openUrl("powerblue://charging")
        val charging = open(ChargingActivity::class.java, started(ChargingActivity::class.java))
        charging.findViewById<View>(R.id.tvNotBorrow).performClick()
        // peek leaves the queue untouched, and null shows the button did nothing while no order
        // had come.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }

    @Test
    fun chargingScreensKeepOneLayoutAndOneTimerAcrossARotation() {
        signIn("tok-10001")
        deskChargeRunning()
        power.gotoCharging()
        // Kept as a controller rather than built through open, so the test can recreate and then
        // destroy this screen.
        val desk = Robolectric.buildActivity(ChargeTimeActivity::class.java, started(ChargeTimeActivity::class.java)).setup()
        waitFor { desk.get().findViewById<TextView>(R.id.tvLastTime)?.text?.startsWith("29:") == true }
        // The view model outlives recreation, so its LiveData is read before rotating and compared
        // afterwards.
        rotate(desk, ViewModelProviders.of(desk.get()).get(ChargeTimeViewModel::class.java).chargeTimeLiveData)
        val page = desk.get()
        // A single child in the bottom frame shows the recreated screen added its bottom layout
        // once, not on top of an earlier one.
        assertEquals(1, page.findViewById<FrameLayout>(R.id.flBottom).childCount)
        desk.pause().stop().destroy()
        // The text is sampled 300 ms after destruction and again 2.5 s later. A timer still
        // ticking would change the seconds between the two samples.
        idle(300)
        val shown = page.findViewById<TextView>(R.id.tvLastTime).text.toString()
        idle(2500)
        assertEquals(shown, page.findViewById<TextView>(R.id.tvLastTime).text.toString()) // no timer left counting

        Router.sharedRouter().open(OldChargingActivity.ROUTE_PATH, Bundle()) // no deviceInfo: it asks the server
        val old = Robolectric.buildActivity(OldChargingActivity::class.java, started(OldChargingActivity::class.java)).setup()
        waitFor { old.get().findViewById<TextView>(R.id.tvLeftTime)?.visibility == View.VISIBLE }
        // This screen's LiveData is nullable, hence the !!. It is read from the same provider
        // before the recreation.
        rotate(old, ViewModelProviders.of(old.get()).get(OldChargeViewModel::class.java).chargeTimeLiveData!!)
        assertNull(ShadowToast.getTextOfLatestToast()) // the new answer was drawn, not turned into an error
        // After the rotation the recreated screen draws the same password from the new answer.
        assertEquals("4821", old.get().findViewById<View>(R.id.deskPwdView).texts().joinToString(""))
    }
}
