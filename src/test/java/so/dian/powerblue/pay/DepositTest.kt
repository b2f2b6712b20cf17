/*
 * Drives the deposit screens through Robolectric and checks both what they show and the server
 * records behind them. Each test signs a user in by token and reaches a screen through a scan, a
 * module URL or a pay-module call. runFor moves the main looper forward in step with real time, so
 * posted waits and polls finish. started takes the next launched intent and checks its class, and
 * open builds that screen and records it. closeAll in tearDown destroys every recorded screen, so
 * the next test starts without them.
 */
package so.dian.powerblue.pay

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.activity.DepositActivity
import so.dian.powerblue.module.pay.activity.DepositErrorActivity
import so.dian.powerblue.module.pay.activity.LeaseActivity
import so.dian.powerblue.module.pay.activity.LeaseStatusActivity
import so.dian.powerblue.module.pay.activity.ReturnDepositActivity
import so.dian.powerblue.module.pay.activity.ReturnDepositSuccessActivity
import so.dian.powerblue.module.pay.activity.WalletActivity
import standin.StandinServer
import so.dian.powerblue.signIn
import org.robolectric.Robolectric

/** The deposit: paid before a lease, paid from the wallet screen, returned with a reason, refused with an open order. */
@RunWith(RobolectricTestRunner::class)
class DepositTest {

    /**
     * closeAll destroys every screen built with open and clears the app's activity stack, so a
     * screen that keeps polling does not carry over into the next test.
     */
    @After
    fun tearDown() = closeAll()

    @Test
    fun depositBeforeALeaseStaysUnpaidWithAlipayAndUnlocksOncePaid() {
        signIn("tok-10001") // no deposit
        // Scanning a box code sends the app to LeaseActivity; open below takes that start through
        // started and builds the screen.
        scan("https://qr.example/lhc/b/B1001")
        val lease = open(LeaseActivity::class.java)
        // Without a deposit, the borrow button carries the deposit-and-borrow label instead of the
        // plain borrow label that LeaseTest expects.
        assertEquals("充押金租借", lease.findViewById<TextView>(R.id.tvBorrow).text.toString())
        // The agreement must be ticked first; LeaseTest shows that an unticked box only raises a
        // toast and starts nothing.
        lease.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        lease.click(R.id.tvBorrow)
        // Borrowing without a deposit starts DepositActivity with the box number and finishes the
        // lease screen, so no unlock happens yet.
        val intent = started(DepositActivity::class.java)
        assertEquals("B1001", intent.getStringExtra("boxNo"))
        assertTrue(lease.isFinishing)
        val deposit = open(DepositActivity::class.java, intent)
        // The charge amount loads asynchronously, so runFor polls the text until it reads 99.00,
        // within its 10 second default.
        runFor { deposit.findViewById<TextView>(R.id.tvCharge).text == "99.00" }

        deposit.click(R.id.icAliCheck)
        deposit.click(R.id.tvPayOk) // Alipay answers unpaid: the screen stays
        // Payway 4 is the Alipay request; waiting for it proves the request reached the server
        // before the test checks that nothing changed.
        runFor { payments("deposit").any { it.getIntValue("payway") == 4 } }
        // A predicate that is never true just lets two seconds of looper time pass, and
        // runCatching swallows the timeout's AssertionError; together they make a fixed pause for
        // the Alipay answer.
        runCatching { runFor(2) { false } } // its answer comes back
        assertFalse(deposit.isFinishing)
        assertEquals("0.00", user("10001")["deposit"])
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())

        // Choosing WeChat creates a pending deposit payment, and wxPaid then settles the newest
        // pending one and delivers errCode 0 through WXPayEntryActivity.
        deposit.click(R.id.icWechatCheck)
        deposit.click(R.id.tvPayOk)
        wxPaid("deposit") // paid: the box unlocks
        // The unlock goes through server polling, so the lease-status start gets 15 seconds
        // instead of the default 10.
        val status = started(LeaseStatusActivity::class.java, seconds = 15)
        assertEquals("B1001", status.getStringExtra("boxNo"))
        assertEquals("99.00", user("10001")["deposit"])
    }

    @Test
    fun walletPaysTheDepositThenReturnsItWithAReason() {
        signIn("tok-10001")
        // The wallet is opened through the power module's URL route here; the next tests reach it
        // with pay.gotoWallet.
        ModuleManager.getInstance().powerModule!!.openUrl("powerblue://wallet")
        val wallet = open(WalletActivity::class.java)
        val tvDeposit = wallet.findViewById<TextView>(R.id.tvDeposit)
        // The deposit label fills in after loading; for 10001 it shows the no-deposit text, while
        // the wallet balance reads 120.00.
        runFor { tvDeposit.text == "未交押金" }
        assertEquals("120.00", wallet.findViewById<TextView>(R.id.tvWallet).text.toString())

        wallet.click(R.id.llDeposit) // none paid: pay it
        val deposit = open(DepositActivity::class.java)
        deposit.click(R.id.tvPayOk) // WeChat, as shown
        wxPaid("deposit")
        // A deposit paid from the wallet finishes the deposit screen instead of starting lease
        // status, because no box is involved.
        runFor { deposit.isFinishing }
        wallet.backTo() // back on the wallet, it reloads
        // Once paid, the label shows the amount with 元 appended, as 99.00元.
        runFor { tvDeposit.text == "99.00元" }

        wallet.click(R.id.llDeposit) // paid: return it
        val back = open(ReturnDepositActivity::class.java)
        val reasons = back.findViewById<LinearLayout>(R.id.llReasons)
        // Reason rows are added to llReasons only after loading, so the test waits for at least
        // one child before indexing into it.
        runFor { reasons.childCount > 0 }
        assertEquals("99.00元", back.findViewById<TextView>(R.id.tvReturn).text.toString())
        reasons.getChildAt(2).performClick() // the second reason (rows and lines alternate)
        // The handler is called directly, with llReasons passed as its view argument.
        back.onReturnDepositClick(reasons)
        // The return goes through because 10001 holds no open order, unlike 10002 in the next
        // test.
        val success = open(ReturnDepositSuccessActivity::class.java)
        assertEquals("¥99.00", success.findViewById<TextView>(R.id.tvReturnAmount).text.toString())
        assertEquals("0.00", user("10001")["deposit"])
        // The deposit moves into the wallet: 120.00 + 99.00 = 219.00.
        assertEquals("219.00", user("10001")["wallet"])
        // The balance record keeps the text of the reason that was tapped.
        assertEquals("押金太高", StandinServer.state!!.objs("balance").first()["balanceMark"])
    }

    @Test
    fun anOpenOrderStopsTheDepositReturn() {
        signIn("tok-10002") // holds P3005
        pay.gotoWallet()
        val wallet = open(WalletActivity::class.java)
        // User 10002 has already paid 99.00, so the wallet shows the amount with 元.
        runFor { wallet.findViewById<TextView>(R.id.tvDeposit).text == "99.00元" }
        wallet.click(R.id.llDeposit)
        val back = open(ReturnDepositActivity::class.java)
        runFor { back.findViewById<LinearLayout>(R.id.llReasons).childCount > 0 }
        back.onReturnDepositClick(back.findViewById(R.id.llReasons))
        // The open order P3005 leads to DepositErrorActivity instead of the success screen, and
        // the deposit stays unrefunded.
        open(DepositErrorActivity::class.java)
        assertEquals("99.00", user("10002")["deposit"])
    }

    @Test
    fun returnReasonsAreListedOnceAfterARotation() {
        signIn("tok-10002")
        pay.gotoWallet()
        val wallet = open(WalletActivity::class.java)
        runFor { wallet.findViewById<TextView>(R.id.tvDeposit).text == "99.00元" }
        wallet.click(R.id.llDeposit)
        // The controller is built directly instead of through open so that it can be recreated;
        // since it is not in the opened list, the finally block destroys it.
        val back = Robolectric.buildActivity(ReturnDepositActivity::class.java, started(ReturnDepositActivity::class.java)).setup()
        try {
            // 7 children = 4 reason rows + 3 separator lines between them.
            runFor { back.get().findViewById<LinearLayout>(R.id.llReasons).childCount == 7 } // four reasons, three lines
            back.recreate() // the kept answer, then a fresh one
            val reasons = back.get().findViewById<LinearLayout>(R.id.llReasons)
            // The test waits up to three seconds for the count to change and ignores the timeout;
            // the count must then still be 7, so the reasons were not added twice.
            runCatching { runFor(3) { reasons.childCount != 7 } }
            assertEquals(7, reasons.childCount)
        } finally {
            back.pause().stop().destroy()
        }
    }
}
