/*
 * Shows the user's balance details as a paged list loaded from "1.0/user/balanceList". A
 * RecyclerListView subclass supplies the request URL, parameters, item class, adapter and empty
 * view, and does the loading and paging itself. A TopToggleView picks the balance type. Each
 * toggle stores the index in currType and reloads, and the request parameters read currType each
 * time a page is fetched.
 */
package so.dian.powerblue.module.pay.activity

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout

import com.alibaba.fastjson.JSONObject
import com.zhy.adapter.recyclerview.CommonAdapter

import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.recyclerview.DefaultEmptyView
import so.dian.framework.recyclerview.RecyclerListView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.adapter.BalanceAdapter
import so.dian.powerblue.module.pay.view.TopToggleView
import so.dian.powerblue.vo.BalanceInfo

//余额明细
class BalanceListActivity : ToolbarActivity() {

    private var balanceRecyclerView: RecyclerListView<BalanceInfo>? = null

    /**
     * Index from the top toggle sent as balanceType; starts at 0, the first tab.
     */
    private var currType = 0

    companion object {

        val ROUTE_PATH= "balance_list"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_balance_list)
        setToolbar(R.id.toolbar)
        initView()
    }

    private fun initView() {
        balanceRecyclerView = object : RecyclerListView<BalanceInfo>(this) {
            // Returning false makes the list send its request as a non-GET request with the JSON
            // body below.
            override fun isGetMethod(): Boolean {return false}

            override fun getRequestUrl(): String {
                return "1.0/user/balanceList"
            }

            override fun getRequestParams(): JSONObject {
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("pageSize", 20)
                    jsonObject.put("balanceType", currType)
                    // Offset is the page number times the page size, for example page 2 gives 40;
                    // both must stay at 20 or pages overlap.
                    jsonObject.put("offset", balanceRecyclerView!!.currentPage * 20)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return jsonObject
            }

            override fun getRequestClass(): Class<BalanceInfo> {
                return BalanceInfo::class.java
            }

            override fun needShowDivider(): Boolean {
                return false
            }


            // Item clicks are ignored; the rows are display only.
            override fun onItemClick(
                view: View,
                viewHolder: RecyclerView.ViewHolder,
                position: Int
            ) {
            }

            override fun newAdapter(dataList: List<BalanceInfo>): CommonAdapter<BalanceInfo> {
                return BalanceAdapter(context, dataList)
            }

            // Shown in place of the list when a load returns no items.
            override fun getEmptyView(): View? {

                val defaultEmptyView = DefaultEmptyView(this@BalanceListActivity)
                defaultEmptyView.setText("暂无明细")
                return defaultEmptyView
            }
        }
        balanceRecyclerView!!.attachToParent(findViewById<FrameLayout>(R.id.flContent))
        // Loads the first page as soon as the list is attached.
        balanceRecyclerView!!.beginRefreshing()

        findViewById<TopToggleView>(R.id.topToggleView).setOnToggleListener(object : TopToggleView.OnToggleListener{
            override fun onToggle(index: Int) {
                // Updated before refreshing, so the reload's parameters carry the new type.
                currType=index
                balanceRecyclerView!!.beginRefreshing()
            }
        })

    }


}
