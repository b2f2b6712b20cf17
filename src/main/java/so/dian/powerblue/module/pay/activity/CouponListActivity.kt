/*
 * Lists the user's coupons in pages from a POST endpoint. In select mode it returns the coupon the
 * user picks to the caller. The launch extras canSelect, deviceNo and selectCouponId are read in
 * onCreate; getSelectCouponIntent sets all three, while a plain launch leaves canSelect false. The
 * list is an anonymous RecyclerListView subclass that supplies the URL, request parameters, empty
 * view, adapter and a header linking to the usage rules. It is attached to the content frame and
 * reloaded on every onResume.
 */
package so.dian.powerblue.module.pay.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.zhy.adapter.recyclerview.CommonAdapter
import org.jetbrains.anko.bundleOf
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.recyclerview.DefaultEmptyView
import so.dian.framework.recyclerview.HeaderFooterAdapter
import so.dian.framework.recyclerview.RecyclerListView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.adapter.CouponAdapter
import so.dian.powerblue.vo.CouponInfo

class CouponListActivity : ToolbarActivity() {
    lateinit var couponRecyclerView: RecyclerListView<CouponInfo>
    var canSelect: Boolean = false
    var selectCouponId: String? = null
    private var deviceNo: String? = null

    companion object {
        val ROUTE_PATH: String = "coupon_list"
        /**
         * For example, getSelectCouponIntent(ctx, "D1") opens in select mode with no coupon
         * preselected.
         */
        fun getSelectCouponIntent(context: Context, deviceNo: String?, selectedCouponId: String? = null): Intent {
            return Intent(context, CouponListActivity::class.java).apply {
                putExtra("canSelect", true)
                putExtra("deviceNo", deviceNo)
                putExtra("selectCouponId", selectedCouponId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_list)
        setToolbar(R.id.toolbar)
        canSelect = intent.getBooleanExtra("canSelect", false)
        selectCouponId = intent.getStringExtra("selectCouponId")
        deviceNo = intent.getStringExtra("deviceNo")
        initView()
    }

    private fun initView() {
        couponRecyclerView = object : RecyclerListView<CouponInfo>(this@CouponListActivity) {
            override fun getRequestUrl(): String = "1.0/shop/getCouponList"
            override fun isGetMethod(): Boolean = false
            override fun needShowDivider(): Boolean = false
            // Builds the paging body: page 0 sends offset 0 and page 2 sends offset 40, with
            // pageSize 20 each time. deviceNo is left out when it is null.
            override fun getRequestParams(): JSONObject {
                val jsonObject = JSONObject()
                try {
                    jsonObject["pageSize"] = 20
                    if (deviceNo != null)
                        jsonObject["deviceNo"] = deviceNo
                    // This reads the lateinit field, so it only works once the assignment that
                    // starts at couponRecyclerView = object has finished, as it has by the refresh
                    // in onResume.
                    jsonObject["offset"] = couponRecyclerView.currentPage * 20
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return jsonObject
            }

            override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
            }

            override fun getRequestClass(): Class<CouponInfo> = CouponInfo::class.java
            override fun getEmptyView(): View? {
                val view = DefaultEmptyView(this@CouponListActivity)
                view.setImage(R.mipmap.ic_empty_coupon)
                view.setText("您还没有优惠券\n关注“示例充电”公众号，获取更多优惠")
                return view
            }

            override fun newAdapter(dataList: List<CouponInfo>): CommonAdapter<CouponInfo> {
                // Runs on any change in a checkbox's checked state. The adapter must store the
                // CouponInfo in the button's tag; the coupon goes back under "couponInfo" with
                // RESULT_OK, and the screen closes.
                val onCheckListener = CompoundButton.OnCheckedChangeListener { buttonView, _ ->
                    val couponInfo = buttonView.tag as CouponInfo?
                    val intent = Intent().apply {
                        putExtras(bundleOf("couponInfo" to couponInfo))
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                return CouponAdapter(context, canSelect, selectCouponId, dataList, onCheckListener)
            }

            override fun prepareHeaderAndFooterView(adapter: HeaderFooterAdapter): HeaderFooterAdapter {
                // Inflated with attachToRoot set to false, because the adapter places the header
                // itself as a header row.
                val headerView = LayoutInflater.from(context).inflate(R.layout.item_header_coupon_rule, this, false)
                headerView.setOnClickListener {
                    ModuleManager.getInstance().powerModule?.openToolWeb("https://m.powerapp.example/coupon/rule", "使用规则", true)
                }
                adapter.addHeaderView(headerView)
                return adapter
            }

        }
        val rootView = findViewById<FrameLayout>(R.id.flContent)
        couponRecyclerView.attachToParent(rootView)

        // Opens the coupon exchange screen. Because the list refreshes in onResume, it reloads
        // when the user comes back from that screen.
        findViewById<TextView>(R.id.tvCoupon).setOnClickListener {
            ModuleManager.getInstance().payModule?.gotoExchangeCoupon()
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, so it does the first load as well as the later
        // reloads.
        couponRecyclerView.beginRefreshing()
    }
}
