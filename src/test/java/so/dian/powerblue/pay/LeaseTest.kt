/*
 * Tests the box lease flow end to end. borrowFromB1001 gives user 10001 a paid deposit, scans box
 * B1001, checks that borrowing is refused until the agreement is ticked, and returns the
 * lease-status intent. The other tests open that status screen and steer the server order by
 * editing StandinServer state: takeSeconds, takePolls, the box's online flag or the session token.
 * Each then checks which screen the app starts next. Taking the power bank leads to charge time, a
 * bank left in the box leads to return commit or the error page, and a failed unlock leads to a
 * retry dialog.
 */
package so.dian.powerblue.pay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.widget.CheckBox
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import so.dian.powerblue.R
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.module.charge.activity.ChargeTimeActivity
import so.dian.powerblue.module.charge.activity.ReturnCommitSuccessActivity
import so.dian.powerblue.module.pay.activity.ErrorLeaseActivity
import so.dian.powerblue.module.pay.activity.LeaseActivity
import so.dian.powerblue.module.pay.activity.LeaseStatusActivity
import so.dian.powerblue.signIn

/** Leasing a power bank from a box: unlock, take, not taken, a failed unlock. */
@RunWith(RobolectricTestRunner::class)
class LeaseTest {

    @After
    fun tearDown() = closeAll()

    /** User 10001 with the deposit paid scans box B1001 and borrows; returns the lease-status screen's intent. */
    private fun borrowFromB1001(): Intent {
        signIn("tok-10001")
        // Writing 99.00 into the server's user record skips the deposit step, so the button shows
        // the plain borrow label.
        user("10001")["deposit"] = "99.00"
        scan("https://qr.example/lhc/b/B1001")
        val lease = open(LeaseActivity::class.java)
        assertEquals("立即租借", lease.findViewById<TextView>(R.id.tvBorrow).text.toString())
        lease.click(R.id.tvBorrow) // agreement not ticked: refused
        assertEquals("请阅读并同意《用户协议》", ShadowToast.getTextOfLatestToast())
        lease.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        lease.click(R.id.tvBorrow)
        // The unlock involves server waits, so 15 seconds are allowed before the lease-status
        // start.
        val intent = started(LeaseStatusActivity::class.java, seconds = 15)
        assertTrue(lease.isFinishing)
        return intent
    }

    @Test
    fun leaseUnlocksTheFullestSlotAndTakingItStartsCharging() {
        val intent = borrowFromB1001()
        assertEquals("B1001", intent.getStringExtra("boxNo"))
        assertEquals(0, intent.getIntExtra("slot", -1)) // P3001, the fullest
        val status = open(LeaseStatusActivity::class.java, intent)
        // Slot 0 in the intent is shown to the user as port 1.
        assertEquals("充电宝已从1号口解锁", status.findViewById<TextView>(R.id.tvSlot).text.toString())
        started(ChargeTimeActivity::class.java, seconds = 15) // the second waitTake poll: taken
        // Once taken, the newest box order moves to the use phase.
        assertEquals("use", orders("10001", "box").last()["phase"])
    }

    @Test
    fun notTakenRelocksTheBoxAndOpensReturnCommit() {
        val status = open(LeaseStatusActivity::class.java, borrowFromB1001())
        // notBorrow is called directly and raises a confirmation dialog; confirming it relocks the
        // order to cancel and starts return commit with actionType 0.
        status.notBorrow(status.findViewById(R.id.tvSlot))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.tvPayLeaseOk).performClick()
        val commit = started(ReturnCommitSuccessActivity::class.java, seconds = 15)
        assertEquals(0, commit.extras!!.getInt("actionType", -1))
        assertEquals("cancel", orders("10001", "box").last()["phase"])
    }

    @Test
    fun failedUnlockOffersRetryAndCancelGoesBackToTheMap() {
        signIn("tok-10001")
        user("10001")["deposit"] = "99.00"
        scan("https://qr.example/lhc/b/B1001")
        val lease = open(LeaseActivity::class.java)
        lease.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        box("B1001")["online"] = false // the box drops off: the loan fails
        lease.click(R.id.tvBorrow)
        // The unlock failure comes back asynchronously as a dialog with the failure title.
        runFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvTitle)?.text == "打开失败" }
        val error = ShadowDialog.getLatestDialog()
        error.findViewById<TextView>(R.id.tvOk).performClick() // retry: fails again
        // The identity check against the first dialog makes sure the second failure is a new
        // dialog, not the first one still matching.
        runFor { ShadowDialog.getLatestDialog() !== error && ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvTitle)?.text == "打开失败" }
        assertFalse(lease.isFinishing)
        // Cancel finishes the lease screen.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvCancel).performClick()
        assertTrue(lease.isFinishing)
    }

    @Test
    fun powerBankLeftInTheBoxLocksAgainAndTheErrorPageOffersAReloan() {
        val intent = borrowFromB1001()
        // takeSeconds shortens the server's take window to 6 seconds, and a takePolls of -10 keeps
        // the order from counting as taken during the wait.
        rates()["takeSeconds"] = 6
        orders("10001", "box").last()["takePolls"] = -10 // not taken
        open(LeaseStatusActivity::class.java, intent)
        // The untaken wait ends with a start of ErrorLeaseActivity, which is then built from that
        // intent.
        val error = open(ErrorLeaseActivity::class.java, started(ErrorLeaseActivity::class.java, seconds = 15))
        assertEquals("已自动锁定", error.findViewById<TextView>(R.id.tvErrorTitle).text.toString())
        runFor { orders("10001", "box").last()["phase"] == "cancel" } // the final poll relocked it
        val actions = mutableListOf<String?>()
        // A local receiver filtered on ACTION_BOX_RELOAN records each broadcast that reLoan sends.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                actions.add(intent.action)
            }
        }, IntentFilter(PowerConstant.ACTION_BOX_RELOAN))
        error.reLoan(error.findViewById(R.id.tvErrorTitle))
        // Exactly one reloan broadcast must arrive, no more.
        runFor { actions == listOf(PowerConstant.ACTION_BOX_RELOAN) }

        rates()["takeSeconds"] = 150 // the next lease counts down the server's time again, not the last one's
        val next = open(LeaseStatusActivity::class.java, intent)
        val time = next.findViewById<TextView>(R.id.tvTime)
        runFor { time.text.isNotEmpty() }
        // The test reads the seconds between the bracket and 秒 from tvTime; at least 148 out of
        // 150 means the countdown restarted from the server's value, with up to two seconds
        // already gone.
        assertTrue(time.text.toString(), Regex("\\((\\d+)秒").find(time.text)!!.groupValues[1].toInt() >= 148)
    }

    @Test
    fun aWaitThatIsNoMultipleOfThreeStillSendsTheFinalPoll() {
        val intent = borrowFromB1001()
        // This wait is 7 seconds instead of 6, and the order must still reach cancel when it ends.
        rates()["takeSeconds"] = 7
        orders("10001", "box").last()["takePolls"] = -10 // not taken
        open(LeaseStatusActivity::class.java, intent)
        started(ErrorLeaseActivity::class.java, seconds = 15)
        runFor { orders("10001", "box").last()["phase"] == "cancel" } // the final poll relocked it
    }

    @Test
    fun aFailedFinalLockCheckStillEndsTheNotTakenWait() {
        val status = open(LeaseStatusActivity::class.java, borrowFromB1001())
        status.notBorrow(status.findViewById(R.id.tvSlot))
        signIn("tok-gone") // the session has ended: every lock check fails
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvPayLeaseOk).performClick()
        // Even when every lock check fails, the wait still ends, and ChargeTimeActivity starts
        // within 25 seconds.
        started(ChargeTimeActivity::class.java, seconds = 25)
    }
}
