/*
 * Tests buying membership from the receipt's offer and from the lease screen's offer, and checks
 * the purchase page's user label. Pay ways are picked by index in an AlertDialog list. The opening
 * helper waits for the progress dialog that names the payment app before wxPaid settles the member
 * payment. Checks cover both the UI and the server's member payments: payway, status and ref.
 */
package so.dian.powerblue.pay

import android.app.ProgressDialog
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.activity.BuyVipActivity
import so.dian.powerblue.module.pay.activity.LeaseActivity
import so.dian.powerblue.module.pay.activity.LeaseReturnActivity
import so.dian.powerblue.signIn
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment

/** Membership: the receipt's member offer, its privileges, the purchase page (options, rights, pay ways); the lease screen's offer. */
@RunWith(RobolectricTestRunner::class)
class VipTest {

    @After
    fun tearDown() = closeAll()

    /** The screen hands the order to the payment app named. */
    private fun opening(app: String) = runFor {
        (ShadowDialog.getLatestDialog() as? ProgressDialog)?.let { it.isShowing && shadowOf(it).message == "正在打开$app" } == true
    }

    @Test
    fun receiptOffersMembershipWithItsPrivilegesAndBuysItWithThePickedPayWay() {
        signIn("tok-10001")
        // Opens the receipt for order B202401010001; its member row becomes visible only after
        // loading.
        pay.gotoLeaseRturn("B202401010001")
        val receipt = open(LeaseReturnActivity::class.java)
        runFor { receipt.findViewById<View>(R.id.rlMember).visibility == View.VISIBLE }
        receipt.click(R.id.llMember)
        // The privileges dialog is a DialogFragment tagged member_privilege, and its dialog holds
        // the rvMember list.
        runFor { receipt.supportFragmentManager.findFragmentByTag("member_privilege") != null }
        val privileges = (receipt.supportFragmentManager.findFragmentByTag("member_privilege") as DialogFragment).dialog!!
        // The help icon on row 3 opens a second fragment, tagged member_privilege_alert.
        privileges.findViewById<RecyclerView>(R.id.rvMember).laidOut().findViewHolderForAdapterPosition(3)!!
                .itemView.findViewById<View>(R.id.icAlert).performClick() // 超时费减半: its "?"
        runFor { receipt.supportFragmentManager.findFragmentByTag("member_privilege_alert") != null }

        receipt.click(R.id.tvPurchase)
        // BuyVipActivity is started from the receipt, so started reads the receipt's shadow
        // instead of the application's.
        val vip = open(BuyVipActivity::class.java, started(BuyVipActivity::class.java, from = receipt))
        val rights = vip.findViewById<RecyclerView>(R.id.vipRightsList)
        // The page loads one purchase option and four rights.
        runFor { vip.findViewById<RecyclerView>(R.id.buyVipOptionList).adapter!!.itemCount == 1 && rights.adapter!!.itemCount == 4 }
        // Tapping the first right's name shows its description as a dialog message.
        rights.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rightName).performClick()
        assertEquals("每月赠送50元优惠券", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        val buy = vip.findViewById<TextView>(R.id.buy)
        runFor { buy.text == "立即开通" }
        // payWith taps buy and then picks a pay way by list index: 0 for WeChat, 1 for Alipay.
        fun payWith(item: Int) {
            buy.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        }
        payWith(1) // 支付宝: answers unpaid
        // Alipay answers unpaid, which leaves one pending member payment.
        runFor { payments("member").size == 1 }
        payWith(0) // 微信
        opening("微信")
        // The WeChat attempt adds a second payment, and wxPaid settles it because it is the newest
        // pending one.
        runFor { payments("member").size == 2 }
        wxPaid("member")
        runFor { vip.findViewById<View>(R.id.labelVip).visibility == View.VISIBLE }
        // Payways 4 then 2 follow the Alipay-then-WeChat order, and only the WeChat payment ends
        // paid, with ref 1004.
        assertEquals(listOf(4, 2), payments("member").map { it.getIntValue("payway") })
        assertEquals(listOf("pending", "paid"), payments("member").map { it["status"] })
        assertEquals("1004", payments("member").last()["ref"])
    }

    @Test
    fun leaseOfferSellsMembershipAndThenShowsTheMemberPrice() {
        signIn("tok-10001")
        scan("https://qr.example/lhc/b/B1001")
        val lease = open(LeaseActivity::class.java)
        // Before buying, slContent is visible; after buying, slMemberContent must show.
        assertEquals(View.VISIBLE, lease.findViewById<View>(R.id.slContent).visibility)
        lease.click(R.id.tvMemberPrice)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // 微信
        opening("微信")
        // The WeChat wait dialog is kept so the test can check later that the payment dismissed
        // it.
        val wait = ShadowDialog.getLatestDialog()
        wxPaid("member")
        runFor { lease.findViewById<View>(R.id.slMemberContent).visibility == View.VISIBLE }
        assertFalse(wait.isShowing) // the wait for WeChat is over
        assertEquals(listOf(2), payments("member").map { it.getIntValue("payway") })
        // The server user now holds memberType 2.
        assertEquals(2, user("10001").getIntValue("memberType"))
    }

    @Test
    fun purchasePageShowsTheMembersNickAndId() {
        signIn("tok-10001")
        // The page is started with 1001 as its argument, and the label then shows the nick and the
        // signed-in user's ID 10001 on two lines.
        BuyVipActivity.start(RuntimeEnvironment.getApplication(), "1001")
        val name = open(BuyVipActivity::class.java).findViewById<TextView>(R.id.userName)
        runFor { name.text.isNotEmpty() }
        assertEquals("小明\nID：10001", name.text.toString())
    }
}
