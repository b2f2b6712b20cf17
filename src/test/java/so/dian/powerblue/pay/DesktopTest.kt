/*
 * Covers paying for a desktop charger from three screens: the SKU screen, PayDesktop and
 * PayCharge. A desktop scan starts DesktopSkuActivity, whose start intent carries the DeviceInfo
 * that the other two screens take. Wallet payments are checked against the server's wallet and
 * desktop orders, Alipay failures by the toast and the dismissed dialog, and WeChat through
 * wxPaid. PayCharge controllers are built with Robolectric.buildActivity outside open, so those
 * tests destroy them in finally blocks; every other screen is left to closeAll.
 */
package so.dian.powerblue.pay

import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import android.widget.TextView
import so.dian.powerblue.giveFix
import so.dian.powerblue.vo.DeviceInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import so.dian.powerblue.R
import so.dian.powerblue.module.charge.activity.ChargeTimeActivity
import so.dian.powerblue.module.pay.activity.DesktopSkuActivity
import so.dian.powerblue.module.pay.activity.PayDesktopActivity
import so.dian.powerblue.module.pay.activity.PayResultActivity
import so.dian.powerblue.signIn
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import so.dian.powerblue.module.pay.activity.PayChargeActivity

/** A desktop charger: buy time with the first SKU and the wallet, the pay result opens it, charging follows. */
@RunWith(RobolectricTestRunner::class)
class DesktopTest {

    @After
    fun tearDown() = closeAll()

    @Test
    fun skuPaidFromTheWalletOpensTheChargerAndCharges() {
        signIn("tok-10001")
        scan("https://qr.example/lhc/d/D2001")
        val sku = open(DesktopSkuActivity::class.java)
        sku.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        // onOkClick is called directly with the OK view, so the default first SKU and the wallet
        // are used.
        sku.onOkClick(sku.findViewById(R.id.tvOk)) // 充电1小时, 余额支付
        val result = started(PayResultActivity::class.java)
        assertEquals("D2001", result.getStringExtra("deviceNo"))
        // One hour costs 1.00: the wallet drops from 120.00 to 119.00 and the newest desktop order
        // reaches status 2.
        assertEquals("119.00", user("10001")["wallet"])
        assertEquals(2, orders("10001", "desktop").last().getIntValue("status"))
        open(PayResultActivity::class.java, result)
        // The pay result starts charge time only after the charger responds, so 15 seconds are
        // allowed.
        started(ChargeTimeActivity::class.java, seconds = 15)
    }

    @Test
    fun payDesktopScreenPaysFromTheWalletAndWaitsForTheCharger() {
        signIn("tok-10001")
        giveFix(30.2746, 120.1622)
        scan("https://qr.example/lhc/d/D2001")
        // The DeviceInfo from the SKU screen's start intent is passed to gotoPayDesktop, which
        // starts PayDesktopActivity.
        pay.gotoPayDesktop(started(DesktopSkuActivity::class.java).getSerializableExtra("deviceInfo") as DeviceInfo)
        val screen = open(PayDesktopActivity::class.java)
        // The wallet option shows the balance in brackets.
        assertEquals("(120.00元)", screen.findViewById<TextView>(R.id.tvWallet).text.toString())
        // Tapping llMyBag selects the wallet, and tvPay then pays at once and starts the pay
        // result.
        screen.click(R.id.llMyBag)
        screen.click(R.id.tvPay)
        assertEquals("D2001", started(PayResultActivity::class.java).getStringExtra("deviceNo"))
        assertEquals("119.00", user("10001")["wallet"])
    }

    /** The progress dialog in front, when it shows [message]. */
    private fun showing(message: String) = (ShadowDialog.getLatestDialog() as? ProgressDialog)?.let { it.isShowing && shadowOf(it).message == message } == true

    @Test
    fun unpaidAlipayClearsThePayDesktopWait() {
        signIn("tok-10001")
        scan("https://qr.example/lhc/d/D2001")
        pay.gotoPayDesktop(started(DesktopSkuActivity::class.java).getSerializableExtra("deviceInfo") as DeviceInfo)
        val screen = open(PayDesktopActivity::class.java)
        screen.click(R.id.llAlipay)
        screen.click(R.id.tvPay) // Alipay answers unpaid
        runFor { ShadowToast.getTextOfLatestToast() == "支付失败" }
        // The payment wait showed a progress dialog, so getLatestDialog is not null here, and the
        // failure must have dismissed it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** The pay-charge screen for the desk charger D2001, as its caller opens it. */
    private fun payCharge(): ActivityController<PayChargeActivity> {
        signIn("tok-10001")
        scan("https://qr.example/lhc/d/D2001")
        // The DeviceInfo is taken from the SKU start and put into a hand-built PayChargeActivity
        // intent under the same extra name.
        val info = started(DesktopSkuActivity::class.java).getSerializableExtra("deviceInfo") as DeviceInfo
        val app = RuntimeEnvironment.getApplication()
        // setup runs the screen through create to resume, and the returned controller belongs to
        // the caller, who must destroy it.
        return Robolectric.buildActivity(PayChargeActivity::class.java, Intent(app, PayChargeActivity::class.java).putExtra("deviceInfo", info)).setup()
    }

    @Test
    fun unpaidAlipayClearsThePayChargeWait() {
        val screen = payCharge()
        try {
            screen.get().click(R.id.btnAliPay) // Alipay answers unpaid
            runFor { ShadowToast.getTextOfLatestToast() == "支付失败" }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun payChargeHandsItsWeChatOrderOverOnceAcrossARotation() {
        val screen = payCharge()
        try {
            screen.get().click(R.id.btnWxPay)
            runFor { showing("正在打开微信") }
            // recreate destroys the activity and builds a new instance from the same controller,
            // as a rotation does.
            screen.recreate() // the phone turns while WeChat opens
            // Idling runs what was posted during recreation, so any dialog still showing
            // afterwards belongs to the new instance.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(showing("正在打开微信"))
            wxPaid("desktop") // paid in WeChat: the turned screen still hears of it
            // started takes the next start from the application, so the WeChat result must still
            // reach a live instance after the rotation.
            assertEquals("D2001", started(PayResultActivity::class.java).getStringExtra("deviceNo"))
        } finally {
            screen.pause().stop().destroy()
        }
    }
}
