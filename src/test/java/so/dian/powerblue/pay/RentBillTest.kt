/*
 * Sets up a finished three-hour rent order for user 10001 in the server state, and then scans box
 * B1001, which opens the bill in PayLeaseActivity. The coupon picker is driven by hand. The test
 * takes the bill's for-result start, opens CouponListActivity with it, ticks a row and feeds the
 * list's result code and intent back with receiveResult. After the wallet pays, it scans the
 * bill's started intents for the receipt and checks the order status and the wallet.
 */
package so.dian.powerblue.pay

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.activity.CouponListActivity
import so.dian.powerblue.module.pay.activity.LeaseReturnActivity
import so.dian.powerblue.module.pay.activity.PayLeaseActivity
import standin.StandinServer
import so.dian.powerblue.order
import so.dian.powerblue.signIn

/** The rent bill after a return: a picked coupon re-prices it, the wallet pays it, the receipt follows. */
@RunWith(RobolectricTestRunner::class)
class RentBillTest {

    @After
    fun tearDown() = closeAll()

    @Test
    fun couponRepricesTheBillAndTheWalletPaysIt() {
        signIn("tok-10001")
        // 10001 returned a power bank after 3 hours: 3.00 due
        order("B202401030003").fluentPut("userId", "10001").fluentPut("phase", "done").fluentPut("status", 3).fluentPut("amount", 300)
                .fluentPut("loanTime", StandinServer.state!!.now() - 185 * 60_000L).fluentPut("returnTime", StandinServer.state!!.now())
        // With an unpaid rent order, the box scan opens the bill instead of the lease screen.
        scan("https://qr.example/lhc/b/B1001")
        val bill = open(PayLeaseActivity::class.java)
        val coupon = bill.findViewById<TextView>(R.id.tvCoupon)
        runFor { coupon.text == "1张可用" }

        bill.click(R.id.tvCoupon)
        val request = shadowOf(bill).nextStartedActivityForResult
        val coupons = open(CouponListActivity::class.java, request.intent)
        val list = coupons.list()
        // Six coupon rows load, and the list is laid out so that row 1 has a view holder.
        runFor { list.adapter?.itemCount == 6 }
        list.laidOut().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cbCoupon).isChecked = true // CC0001, 2元
        // receiveResult delivers the list's result code and intent to the bill, the same as
        // returning from the picker.
        shadowOf(bill).receiveResult(request.intent, shadowOf(coupons).resultCode, shadowOf(coupons).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(coupons).resultCode)
        assertEquals("-2.00元", coupon.text.toString())
        // The 3.00 due minus the 2.00 coupon leaves 1.00 to pay.
        runFor { bill.findViewById<TextView>(R.id.tvPayAmount).text == "1.00" }

        bill.click(R.id.tvOk) // the wallet, the default
        // the coupon list's for-result start is still queued ahead of it
        var receipt: Intent? = null
        // Each pass drains the bill's started intents until the receipt shows up, and runFor
        // repeats because the receipt may not have been started yet.
        runFor { receipt = generateSequence { shadowOf(bill).nextStartedActivity }.firstOrNull { it.component?.className == LeaseReturnActivity::class.java.name }; receipt != null }
        assertEquals("B202401030003", receipt!!.getStringExtra("orderNo"))
        open(LeaseReturnActivity::class.java, receipt!!)
        assertEquals(4, order("B202401030003").getIntValue("status"))
        // The order reaches status 4, and the wallet pays 1.00: 120.00 - 1.00 = 119.00.
        assertEquals("119.00", user("10001")["wallet"])
    }
}
