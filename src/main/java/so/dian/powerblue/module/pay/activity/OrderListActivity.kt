/*
 * Shows a paged order list under two tabs. The selected tab's index is the order type sent to the
 * server. An anonymous RecyclerListView supplies the request (a POST to "1.0/order/list"), parses
 * the response's "list" array into OrderInfo objects and handles empty and click states. Selecting
 * a tab updates currType, passes it to the adapter and starts a fresh refresh, so getRequestParams
 * always reads the current tab.
 */
package so.dian.powerblue.module.pay.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.alibaba.fastjson.JSONObject
import com.zhy.adapter.recyclerview.CommonAdapter

import kotlinx.android.synthetic.main.activity_order_list.*

import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.recyclerview.DefaultEmptyView
import so.dian.framework.recyclerview.RecyclerListView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.adapter.OrderAdapter
import so.dian.powerblue.vo.OrderInfo

class OrderListActivity : ToolbarActivity() {
  /**
   * 0 for the first tab and 1 for the second, matching TabLayout positions.
   */
  private var currType: Int = 0
  var orderAdapter :OrderAdapter? =null
  lateinit var orderRecyclerView: RecyclerListView<OrderInfo>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_order_list)
    setToolbar(R.id.toolbar)
    initView()
  }

  private fun initView() {
    orderRecyclerView = object :RecyclerListView<OrderInfo>(this){
      override fun getRequestParams(): JSONObject {
        var jsonObject = JSONObject()
        try{
          jsonObject.put("pageSize",20)
          jsonObject.put("type",currType)
          // Offsets use the same page size of 20. For example, page 2 requests offset 40.
          jsonObject.put("offset", orderRecyclerView.currentPage * 20)
        }catch (e:Exception){
          e.printStackTrace()
        }
        return jsonObject
      }

      override fun getRequestClass(): Class<OrderInfo> {
        return OrderInfo::class.java
      }

      override fun needShowDivider():Boolean{
        return true
      }

      override fun processResponseToList(data: String, requestClass: Class<OrderInfo>): List<OrderInfo> {
        var result = JSONObject.parseObject(data)
        // Only the "list" array of the response is converted to OrderInfo. Other response fields
        // are ignored.
        return result.getJSONArray("list").toJavaList(requestClass)
      }

      override fun getEmptyView(): View? {
        var emptyView = DefaultEmptyView(this@OrderListActivity)
        emptyView.setText("暂无订单")
        return emptyView
      }

      override fun newAdapter(dataList: List<OrderInfo>): CommonAdapter<OrderInfo> {
        // The adapter is built on the first call and returned as-is afterwards. Tab changes reach
        // it through setType instead of a new instance.
        if(orderAdapter == null){
          orderAdapter = OrderAdapter(context,dataList)
        }
        return orderAdapter!!
      }

      override fun isGetMethod():Boolean{
        return false
      }

      override fun getRequestUrl(): String {
        return "1.0/order/list"
      }

      override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
        var powerModule = ModuleManager.instance.powerModule
        // The tab's type and the clicked order's orderNo go to the detail screen. Nothing happens
        // when no power module is registered.
        if(powerModule !=null){
          powerModule.gotoChargeDetail(currType,dataList.get(position).orderNo)
        }
      }
    }
    var contentView: ViewGroup = findViewById<ViewGroup>(R.id.flContent)
    orderRecyclerView.attachToParent(contentView)
    // The first load runs before the tabs exist, using the default type 0.
    orderRecyclerView.beginRefreshing()
    //tabLayout
    var tableTitles = arrayOf<String?>("座充","充电宝")
    tabLayout.setTabMode(TabLayout.MODE_FIXED)
    // Tab order fixes the type values: the first title gives type 0 and the second gives type 1.
    for(i in 0..1){
      var tab = tabLayout.newTab()
      tab?.text = tableTitles[i]
      tabLayout.addTab(tab)
    }
    tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabReselected(tab: TabLayout.Tab?) {

      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {

      }

      override fun onTabSelected(tab: TabLayout.Tab?) {
        if(tab!=null){
          currType =  tab.position
          orderAdapter?.type = currType
          orderRecyclerView.beginRefreshing()
        }

      }
    })
  }

  companion object {
    const val ROUTE_PATH = "order_list"
  }
}
