/*
 * Checks the coupon list, code exchange and order list for user 10001, each opened through the pay
 * routes and read through the list helper. Coupon counts are read from the adapter, including the
 * rows around the coupons. The exchange test runs the same code twice to show the second attempt
 * is refused and adds nothing. The order test switches tabs and waits for a known order number,
 * because both tabs hold two rows. The last test rebinds a recycled coupon row to check that
 * rebinding alone picks nothing. closeAll runs after each test.
 */
package so.dian.powerblue.pay

import android.widget.EditText
import android.widget.TextView
import android.support.design.widget.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import so.dian.powerblue.R
import so.dian.powerblue.module.charge.activity.ChargeDetailActivity
import so.dian.powerblue.module.pay.activity.CouponListActivity
import so.dian.powerblue.module.pay.activity.ExchangeCouponActivity
import so.dian.powerblue.module.pay.activity.OrderListActivity
import so.dian.powerblue.signIn
import android.support.v7.widget.RecyclerView
import org.robolectric.RuntimeEnvironment

/** Coupons (list, exchange a code once) and the order list's two tabs. */
@RunWith(RobolectricTestRunner::class)
class CouponOrderTest {

    @After
    fun tearDown() = closeAll()

    @Test
    fun exchangedCodeAddsACouponAndASecondExchangeIsRefused() {
        signIn("tok-10001")
        pay.gotoCouponList()
        val coupons = open(CouponListActivity::class.java)
        val list = coupons.list()
        // The header and footer count, so four coupons give 6.
        runFor { list.adapter?.itemCount == 6 } // the rules header, four coupons, the end-of-list footer
        // The same code in both rounds. The first adds one coupon; the second must be refused.
        for (round in 1..2) {
            coupons.click(R.id.tvCoupon)
            val exchange = open(ExchangeCouponActivity::class.java)
            exchange.findViewById<EditText>(R.id.etCoupon).setText("WELCOME2024")
            exchange.click(R.id.tvGet)
            // A successful exchange closes the exchange page.
            if (round == 1) runFor { exchange.isFinishing }
            else {
                runFor { ShadowToast.getTextOfLatestToast() == "兑换码已被使用" }
                assertFalse(exchange.isFinishing)
            }
            coupons.backTo()
            // After either round the list holds 7. The second round adds nothing, so the count
            // stays where the first round left it.
            runFor { list.adapter?.itemCount == 7 }
        }
    }

    @Test
    fun orderTabsListTheirOrdersAndOpenTheDetail() {
        signIn("tok-10001")
        pay.gotoOrderList()
        val orders = open(OrderListActivity::class.java)
        val list = orders.list()
        runFor { list.adapter?.itemCount == 2 }
        // Row 0 of the first tab is the desk charger order.
        list.tap(0) // 座充
        var detail = started(ChargeDetailActivity::class.java)
        assertEquals("D202401020002", detail.getStringExtra("orderNo"))
        // Desk orders open the detail with type 0. The default of -1 makes a missing extra fail.
        assertEquals(0, detail.getIntExtra("type", -1))

        val tabs = orders.findViewById<TabLayout>(R.id.tabLayout)
        tabs.getTabAt(1)!!.select() // 充电宝
        // Both tabs hold two rows, so the wait also checks row 0's order number to be sure the
        // second tab's data is bound.
        runFor { orders.list().adapter?.itemCount == 2 && orders.list().laidOut().findViewHolderForAdapterPosition(0)
                ?.itemView?.findViewById<TextView>(R.id.tvOrderNo)?.text?.contains("B202401010001") == true }
        orders.list().tap(0)
        detail = started(ChargeDetailActivity::class.java)
        assertEquals("B202401010001", detail.getStringExtra("orderNo"))
        // Power bank orders open the detail with type 1.
        assertEquals(1, detail.getIntExtra("type", -1))
    }

    @Test
    fun pickingARecycledCouponRowPicksNothingByItself() {
        signIn("tok-10001")
        // A selection intent with CP01 as the coupon already picked.
        val intent = CouponListActivity.getSelectCouponIntent(RuntimeEnvironment.getApplication(), null, "CP01")
        val coupons = open(CouponListActivity::class.java, intent)
        val list = coupons.list()
        runFor { list.adapter?.itemCount == 6 } // the rules header, CP01 and CP02 usable, two more, the footer
        // Position 0 is the rules header, so position 1 is CP01.
        val row = list.laidOut().findViewHolderForAdapterPosition(1)!! // CP01, picked
        // Binding CP01's row holder to position 2 mimics a scroll that reuses the row for CP02.
        @Suppress("UNCHECKED_CAST") (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(row, 2) // scrolled: the row now shows CP02
        assertEquals("座充1元券", row.itemView.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Rebinding must not count as a pick, which would finish the selection screen.
        assertFalse(coupons.isFinishing)
    }
}
