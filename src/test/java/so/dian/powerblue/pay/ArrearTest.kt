/*
 * Follows one arrears flow for user 10002. Two of the user's orders are set to owe money, a box
 * scan leads to ArrearActivity, and payment is tried three ways: without the agreement ticked,
 * with Alipay failing, and with WeChat succeeding. The WeChat payment then leads on to the lease
 * screen. closeAll runs after the test.
 */
package so.dian.powerblue.pay

import android.widget.CheckBox
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.activity.ArrearActivity
import so.dian.powerblue.module.pay.activity.LeaseActivity
import so.dian.powerblue.order
import so.dian.powerblue.signIn
import org.robolectric.shadows.ShadowDialog

/** Arrears: a lost, unpaid power bank stops the next lease until the debt is paid. */
@RunWith(RobolectricTestRunner::class)
class ArrearTest {

    @After
    fun tearDown() = closeAll()

    @Test
    fun arrearsUnpaidWithAlipayStayAndPaidWithWeChatLeadOnToTheLease() {
        signIn("tok-10002") // lost P3005 (the deposit paid for it) and an earlier order: 0.50 + 0.30 owed
        // Amounts are in cents: this order's 50 and the next one's 30 sum to 80, shown as 0.80.
        order("B202401030003").fluentPut("phase", "lost").fluentPut("status", 3).fluentPut("compensation", 9900).fluentPut("amount", 50)
        order("B202401010001").fluentPut("userId", "10002").fluentPut("status", 3).fluentPut("amount", 30)
        scan("https://qr.example/lhc/b/B1001")
        val arrear = open(ArrearActivity::class.java)
        runFor { arrear.findViewById<TextView>(R.id.tvPrice).text == "0.80" }
        assertEquals("-0.80", arrear.findViewById<TextView>(R.id.tvWalletPrice).text.toString())
        arrear.click(R.id.tvOk) // agreement not ticked: refused
        assertEquals("请阅读并同意《用户协议》", ShadowToast.getTextOfLatestToast())
        arrear.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        arrear.click(R.id.llAlipay)
        arrear.click(R.id.tvOk) // Alipay answers unpaid: no lease
        // The failure toast shows once the Alipay answer is in.
        runFor { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the wait for Alipay is over
        // No activity was started, so a failed payment keeps the user on the arrears page.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        arrear.click(R.id.llWechat)
        arrear.click(R.id.tvOk)
        // Two repay attempts are recorded, one per tap of tvOk, with payway values 4 and then 2.
        runFor { payments("repay").map { it.getIntValue("payway") } == listOf(4, 2) }
        // Completes the pending WeChat repay so the flow can continue.
        wxPaid("repay")
        val lease = started(LeaseActivity::class.java)
        assertFalse(lease.getBooleanExtra("needDeposit", true))
        // The lost order's status moves to 4 once its debt is paid.
        assertEquals(4, order("B202401030003").getIntValue("status"))
        // Each order's paid field holds its own amount, not the combined total.
        assertEquals(listOf(50, 30), listOf("B202401030003", "B202401010001").map { order(it).getIntValue("paid") }) // each its own
    }
}
