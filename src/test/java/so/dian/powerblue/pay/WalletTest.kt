/*
 * Drives the wallet screens for user 10001, whose token is signed in first. Each test opens
 * WalletActivity and then either the recharge screen or the balance list. It taps views and checks
 * the toasts, the list counts, and the payments and wallet value read back through payments() and
 * user(). recharge() depends on wallet(), because the recharge screen is reached only through the
 * wallet's tvRecharge button.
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
import org.robolectric.shadows.ShadowToast
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.activity.BalanceListActivity
import so.dian.powerblue.module.pay.activity.RechargeActivity
import so.dian.powerblue.module.pay.activity.WalletActivity
import so.dian.powerblue.signIn
import android.app.ProgressDialog
import org.robolectric.shadows.ShadowDialog

/** The wallet's recharge (amount, pay way, agreement) and balance history (全部/支出/收入). */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    @After
    fun tearDown() = closeAll()

    private fun wallet(): WalletActivity {
        // Signing in before navigating makes the wallet open for user 10001, whose stored wallet
        // value the first test reads at the end.
        signIn("tok-10001")
        pay.gotoWallet()
        return open(WalletActivity::class.java)
    }

    /** The recharge screen opened from the wallet, with its three amounts listed. */
    private fun recharge(): RechargeActivity {
        wallet().click(R.id.tvRecharge)
        // Waits until the amount list holds its three rows, so a later tap(0) or tap(1) finds its
        // row already bound.
        return open(RechargeActivity::class.java).also { runFor { it.list().adapter?.itemCount == 3 } }
    }

    @Test
    fun rechargeNeedsTheAgreementAndTopsUpWithTheChosenAmount() {
        val recharge = recharge()
        val list = recharge.list()
        list.tap(1) // 30.00, 3.00 on top
        recharge.click(R.id.btnRecharge)
        // With the agreement box still unchecked, the press is refused synchronously: the toast is
        // asserted with no wait.
        assertEquals("请阅读并同意《用户协议》", ShadowToast.getTextOfLatestToast())
        // The refused press must not record any recharge payment.
        assertFalse(payments("recharge").isNotEmpty())
        recharge.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        recharge.click(R.id.btnRecharge) // WeChat
        wxPaid("recharge")
        // The screen finishing marks the paid answer as handled, so the payment record and the
        // wallet are read only after it.
        runFor { recharge.isFinishing }
        // single() fails on zero or on several recharge payments, so this also proves the earlier
        // refused press recorded nothing.
        assertEquals(2, payments("recharge").single().getIntValue("payway"))
        // The wallet value must read 153.00 after this recharge.
        assertEquals("153.00", user("10001")["wallet"])
    }

    @Test
    fun balanceListTogglesBetweenAllSpendingAndIncome() {
        wallet().click(R.id.llBalance)
        val balance = open(BalanceListActivity::class.java)
        val list = balance.list()
        runFor { list.adapter?.itemCount == 7 } // six and the end-of-list footer
        balance.click(R.id.v_second) // 支出
        // Switching to 支出 must bring the list to four entries, counted the same way as the seven
        // above.
        runFor { list.adapter?.itemCount == 4 }
        // The first spending row shows a negative amount.
        assertEquals("-8.00", list.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvPay).text.toString())
        balance.click(R.id.v_third) // 收入
        // The 收入 wait checks the first row's text as well as the count, because the 支出 view also
        // has four entries and a count-only check would pass before the new filter applied.
        runFor { list.adapter?.itemCount == 4 && list.laidOut().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvPay)?.text == "+8.00" }
    }

    @Test
    fun rechargeAsksForAnAmountAndClearsItsWaitWhenAlipayIsUnpaid() {
        val recharge = recharge()
        val list = recharge.list()
        recharge.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        recharge.click(R.id.btnRecharge) // no amount chosen
        assertEquals("请选择充值金额", ShadowToast.getTextOfLatestToast())
        // Failing the amount check records no payment either.
        assertFalse(payments("recharge").isNotEmpty())
        list.tap(0)
        // Tapping llAlipay selects Alipay as the pay way before the press.
        recharge.click(R.id.llAlipay)
        recharge.click(R.id.btnRecharge) // Alipay answers unpaid
        // The failure toast arrives asynchronously, so the test waits for it rather than asserting
        // at once.
        runFor { ShadowToast.getTextOfLatestToast() == "支付失败" }
        // The progress dialog shown while paying must be dismissed after the failure, and the
        // recharge screen must stay open.
        assertFalse((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
        assertFalse(recharge.isFinishing)
    }
}
