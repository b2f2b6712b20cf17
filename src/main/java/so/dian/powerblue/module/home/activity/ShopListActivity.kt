/*
 * Shows a list of nearby shops, either from a shop list handed over in the launching intent or
 * fetched page by page from the server. onCreate reads two coordinate pairs and the optional list
 * from the extras, builds the RecyclerListModelView, and then wires up the search bar, the filter
 * bar and the keyboard search action. Those controls write keyword, device type and shop type
 * values into ShopListViewModel's LiveData and call beginRefreshing. The list view then calls
 * getRequestUrl, which reads the same LiveData values to build a signed GET URL. Each successful
 * response also refills the filter bar's options.
 */
package so.dian.powerblue.module.home.activity

import android.os.Bundle
import android.arch.lifecycle.ViewModelProviders
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import android.support.v7.widget.RecyclerView

import com.alibaba.fastjson.JSONObject
import com.zhy.adapter.recyclerview.CommonAdapter

import java.net.URLEncoder

import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.recyclerview.DefaultEmptyView
import so.dian.framework.recyclerview.RecyclerListModelView
import so.dian.powerblue.R
import so.dian.powerblue.app.PowerModule
import so.dian.powerblue.module.home.adapter.ShopAdapter
import so.dian.powerblue.module.home.view.FilterBar
import so.dian.powerblue.module.home.view.SearchBar
import so.dian.powerblue.module.home.viewmodel.ShopListViewModel
import so.dian.powerblue.utils.ImeUtils
import so.dian.powerblue.utils.RSAUtils
import so.dian.powerblue.vo.FilterItem
import so.dian.powerblue.vo.Shop
import so.dian.powerblue.vo.ShopListInfo

class ShopListActivity : ToolbarActivity() {

    companion object {

        val ROUTE_PATH = "shop_list"

        private const val TAG = "ShopListActivity"
    }

    /**
     * Sent in the request as latitude/longitude; read from the intent extras, so it stays 0.0 when
     * the extra is absent.
     */
    private var mLatitude = 0.0

    private var mLongitude = 0.0

    /**
     * Second coordinate pair, sent as userLatitude/userLongitude and also passed on when opening a
     * shop's detail page.
     */
    private var mUserLatitude = 0.0

    private var mUserLongitude = 0.0

    var viewModel: ShopListViewModel? = null

    private var mAdapter: ShopAdapter? = null

    /**
     * Shop list passed in the intent. When it is non-null, the list is shown directly and no
     * request is made (see needRequest).
     */
    private var intentShopList: List<Shop>? = null

    private var mShopListView: RecyclerListModelView<Shop, ShopListInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_list)
        viewModel = ViewModelProviders.of(this).get(ShopListViewModel::class.java)
        //接受传过来的坐标
        val bundle = intent.extras
        // Requires the launching intent to carry extras; Bundle.getDouble yields 0.0 for a missing
        // key.
        this.mLatitude = bundle.getDouble("latitude")
        this.mLongitude = bundle.getDouble("longitude")
        this.mUserLatitude = bundle.getDouble("userLatitude")
        this.mUserLongitude = bundle.getDouble("userLongitude")
        this.intentShopList = bundle.getParcelableArrayList("shopList")

        // The list view is built here, before the listeners below are set, so the first automatic
        // load (when no list was passed) runs with the view model's initial values.
        observeData()
        initView()

        //searchBar
        findViewById<SearchBar>(R.id.searchBar).setOnSearchBarListener(object : SearchBar.OnSearchBarListener {
            override fun onLeftClick() {
                onBackPressed()
            }

            override fun onRightClick() {
                // The right button clears the stored keyword, hides the keyboard and reloads
                // without a keyword filter.
                viewModel!!.keywordLiveData.value = ""
                ImeUtils.hideIme(activity)
                mShopListView!!.beginRefreshing()
            }

            override fun onTextChanged(text: String) {
                // Any edit clears the stored keyword, so typed text only takes effect once the
                // search key is pressed; no reload happens here.
                viewModel!!.keywordLiveData.value = ""
            }
        })

        //filterBar
        findViewById<FilterBar>(R.id.filterBar).setOnFilterSelectListener(object : FilterBar.OnFilterSelectListener {
            override fun onSelectFilter(index: Int, parentItem: FilterItem?, filterItem: FilterItem?) {
                // Index 0 sets the device type, and index 1 sets the primary shop type plus its
                // optional second level; any other index changes nothing but still reloads.
                when (index) {
                    0 -> {
                        viewModel!!.deviceTypeLiveData.value = parentItem?.code
                    }
                    1 -> {
                        viewModel!!.priShopTypeLiveData.value = parentItem?.code
                        if (filterItem != null) {
                            viewModel!!.secShopTypeLiveData.value = filterItem.code
                        } else {
                            // -1 marks that no second-level type was chosen; getRequestUrl then
                            // leaves secShopType out of both the data and the signed text.
                            viewModel!!.secShopTypeLiveData.value = -1
                        }
                    }
                }
                mShopListView!!.beginRefreshing()
            }
        })

        //keyword
        findViewById<SearchBar>(R.id.searchBar).editor.hint = "搜索店铺、品类"

        findViewById<SearchBar>(R.id.searchBar).editor.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is handled: it stores the typed text as
                // keyword, collapses the filter bar and reloads. Returning true consumes the
                // event, while false lets other actions through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && view != null) {
                    ImeUtils.hideIme(activity)
                    viewModel!!.keywordLiveData.value = view.text.toString()
                    findViewById<FilterBar>(R.id.filterBar).collapseFilter()
                    mShopListView!!.beginRefreshing()
                    return true
                }
                return false
            }
        })
    }

    private fun initView() {
        initRecyclerList()
    }

    private fun observeData() {
    }

    private fun initRecyclerList() {
        mShopListView = object : RecyclerListModelView<Shop, ShopListInfo>(this, "shops") {
            // Each successful load passes the response's filters to the filter bar, so its choices
            // follow the latest server data.
            override fun afterSuccess(data: ShopListInfo) {
                super.afterSuccess(data)
                //筛选条件
                this@ShopListActivity.findViewById<FilterBar>(R.id.filterBar).fillDateToPop(data.filters)
            }

            // Returns an empty object; the query values are carried in the URL built by
            // getRequestUrl instead.
            override fun getRequestParams(): JSONObject {
                return JSONObject()
            }

            override fun getRequestClass(): Class<ShopListInfo> {
                return ShopListInfo::class.java
            }

            // Builds the URL for the next page in two parts. The query values go into a JSON
            // object that is URL-encoded as data. The same values plus the timestamp t are joined
            // as key=value pairs in alphabetical key order into a source string, which
            // RSAUtils.signShopGetRequest turns into sign. Both parts use one t and page =
            // currentPage + 1 (currentPage 0 requests page 1), so data and sign describe the same
            // request.
            override fun getRequestUrl(): String {
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("priShopType", viewModel!!.priShopTypeLiveData.value)
                    // secShopType is added whenever it is not -1, including when it is still null.
                    if (viewModel!!.secShopTypeLiveData.value == null || viewModel!!.secShopTypeLiveData.value != -1) {
                        jsonObject.put("secShopType", viewModel!!.secShopTypeLiveData.value)
                    }
                    jsonObject.put("keywords", viewModel!!.keywordLiveData.value)
                    jsonObject.put("deviceType", viewModel!!.deviceTypeLiveData.value)
                    // Fixed distance of 2000, matched by the literal in the signed text below.
                    jsonObject.put("distance", 2000)
                    jsonObject.put("page", getCurrentPage() + 1)
                    jsonObject.put("latitude", mLatitude)
                    jsonObject.put("longitude", mLongitude)
                    jsonObject.put("userLatitude", mUserLatitude)
                    jsonObject.put("userLongitude", mUserLongitude)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val t = System.currentTimeMillis()
                // Keys, order and values here must stay in step with the JSON above; a null
                // LiveData value is written into this text as null.
                var source = "deviceType=${viewModel!!.deviceTypeLiveData.value}&distance=${2000}&keywords=${viewModel!!.keywordLiveData.value}&latitude=$mLatitude&longitude=$mLongitude&page=${getCurrentPage() + 1}&priShopType=${viewModel!!.priShopTypeLiveData.value}"
                if (viewModel!!.secShopTypeLiveData.value == null || viewModel!!.secShopTypeLiveData.value != -1) {
                    source += "&secShopType=${viewModel!!.secShopTypeLiveData.value}"
                }
                source += "&t=$t&userLatitude=$mUserLatitude&userLongitude=$mUserLongitude"
                val sign = RSAUtils.signShopGetRequest(source)
                try {
                    // Both data and sign are percent-encoded as UTF-8, while st=1 is sent as is.
                    // If encoding throws, an empty string is returned.
                    return "2.0/shop/gets?data=${URLEncoder.encode(jsonObject.toString(), "UTF-8")}&t=$t&sign=${URLEncoder.encode(sign, "UTF-8")}&st=1"
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return ""
            }

            override fun getAdapter(dataList: List<Shop>): CommonAdapter<Shop> {
                // The adapter is created once and then reused, and later calls return it even when
                // a new dataList is given. With a passed-in list it is bound to intentShopList
                // instead of the loaded data.
                if (mAdapter == null) {
                    //判断是需要请求借口还是直接适配
                    if (needRequest()) {
                        mAdapter = ShopAdapter(context, dataList)
                    } else {
                        mAdapter = ShopAdapter(context, intentShopList!!)
                    }
                }
                return mAdapter!!
            }

            override fun needShowDivider(): Boolean {
                return false
            }

            // Looks up the tapped shop in the same source the adapter was built from, then opens
            // its detail page with the second coordinate pair.
            override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
                val shop: Shop?
                //判断是否需要请求
                if (needRequest()) {
                    shop = dataList[position]
                } else {
                    //不需要请求
                    shop = intentShopList!![position]
                }
                PowerModule.getInstance().gotoShopDetail(shop?.id!!, mUserLatitude, mUserLongitude)
            }

            //判断是需要请求借口还是直接适配
            override fun needRequest(): Boolean {
                return intentShopList == null
            }

            override fun getEmptyView(): View? {
                val emptyView = DefaultEmptyView(context)
                emptyView.setText("附近无可充电设备")
                return emptyView
            }
        }
        // Attaches the list to the flContent container. A first load is started only when no list
        // was passed; otherwise the passed shops are shown without a request.
        mShopListView!!.attachToParent(findViewById<FrameLayout>(R.id.flContent))
        //判断是否要进行请求
        if (intentShopList == null) {
            mShopListView!!.beginRefreshing()
        }
    }

}
