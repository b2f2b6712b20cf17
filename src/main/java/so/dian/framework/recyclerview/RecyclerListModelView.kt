/*
 * Shows a vertically scrolling list that fetches pages of data with a POST request, supporting
 * pull-to-refresh and load-more. Subclasses supply the URL, parameters, response class and
 * adapter, and reflection pulls the item list out of the parsed response using the field named by
 * fieldName. A refresh or load-more gesture calls requestListData, which parses the JSON into
 * model and fills the shared dataList that the adapter was built on. The isRequesting and mPage
 * fields link the two gestures, so only one request runs at a time and pages follow each other.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.javalong.rr.api.RetrofitHelper
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper

import so.dian.framework.R
import so.dian.framework.api.CommonApi

abstract class RecyclerListModelView<T, E>(context: Context, private val fieldName: String) : FrameLayout(context), MultiItemTypeAdapter.OnItemClickListener {

    private var refreshList: RefreshLoadMoreLayout? = null
    private var onRefreshListener: SwipeRefreshLayout.OnRefreshListener? = null
    private var onLoadMoreListener: LoadMoreWrapper.OnLoadMoreListener? = null
    /**
     * Set while a request is in flight; it blocks overlapping requests and stops a refresh from
     * resetting mPage during one.
     */
    private var isRequesting: Boolean = false
    val pageSize = 50
    /**
     * Counts successful responses; 0 means the next response replaces the list instead of
     * appending.
     */
    var mPage = 0

    var model: E? = null
    val dataList: ArrayList<T>

    abstract fun getRequestUrl(): String

    abstract fun getRequestParams(): JSONObject

    abstract fun getRequestClass(): Class<E>

    abstract fun getAdapter(dataList: List<T>): CommonAdapter<T>

    open fun needRequest(): Boolean {
        return true
    }

    open fun needShowDivider(): Boolean {
        return true
    }

    open fun getEmptyView(): View? {
        return null
    }

    init {
        // Assigned before init() because the adapter is built on this same list, and later changes
        // to it are shown through notifyDataSetChanged.
        dataList = ArrayList()
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_recycler_list, this)
        refreshList = findViewById<View>(R.id.refreshList) as RefreshLoadMoreLayout
        refreshList?.setLayoutManager(LinearLayoutManager(context))
        val adapter = getAdapter(dataList)
        adapter.setOnItemClickListener(this)
        refreshList?.setAdapter(adapter, getEmptyView())
        if (needShowDivider()) {
            refreshList!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST,
                    R.drawable.bg_divider))
        }
        if (needRequest()) {
            onRefreshListener = SwipeRefreshLayout.OnRefreshListener {
                // A refresh during a running request leaves mPage alone, so that request's append
                // is not turned into a replace.
                if (!isRequesting) mPage = 0
                requestListData()
            }
            refreshList?.setOnRefreshListener(onRefreshListener)
            onLoadMoreListener = LoadMoreWrapper.OnLoadMoreListener {
                // Loads more only after the first page and only if the last page was full, e.g.
                // mPage 2 with 100 items gives 100 <= 100 and fetches; 80 items gives 80 < 100 and
                // stops.
                if (mPage > 0 && mPage * pageSize <= dataList.size) requestListData() }
            refreshList?.setOnLoadMoreListener(onLoadMoreListener)
        } else {
            refreshList?.setEnableRefresh(false)
        }
    }

    private fun requestListData() {
        if (isRequesting) {
            // Stops the spinner the refresh gesture started, since this call will not finish it.
            refreshList?.endRefreshing()
            return
        }
        isRequesting = true
        RetrofitHelper.getInstance().getApi(CommonApi::class.java).post(getRequestUrl(), getRequestParams())
                .subscribe( { result ->
                    model = Gson().fromJson(result, getRequestClass())
                    // A missing field or a null list counts as an empty page.
                    val list = getList(model!!) ?: kotlin.collections.arrayListOf()
                    beforeSuccess(model!!)
                    when (mPage) {
                        0 -> { dataList.clear()
                            if (list.isNotEmpty()) { dataList.addAll(list) } }
                        else -> { if (list.isNotEmpty()) { dataList.addAll(list) } }
                    }
                    refreshList?.visibility = View.VISIBLE
                    refreshList?.endRefreshing()
                    // A page shorter than pageSize marks the end of the data, e.g. 30 < 50.
                    if (pageSize > list.size) { refreshList?.endData() }
                    refreshList?.notifyDataSetChanged()
                    afterSuccess(model!!)
                    // The page advances only on success, so a failed request leaves it for a
                    // retry.
                    mPage++
                    isRequesting = false
                }, { e ->
                    refreshList?.endRefreshing()
                    afterFailed(e)
                    isRequesting = false
                })
    }

    // Reads the list stored in the response model's field named by fieldName.
    private fun getList(e: Any): List<T>? {
        try {
            // getDeclaredField only finds fields declared on the model's own class, not inherited
            // ones.
            val field = e::class.java.getDeclaredField(fieldName)
            field.isAccessible = true

            return field.get(e) as List<T>
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    open fun beginRefreshing() {
        // Resets mPage only when idle, then shows the refresh state through the layout.
        if (!isRequesting) mPage = 0
        refreshList?.beginRefreshing()
    }

    fun attachToParent(parent: ViewGroup) {
        var params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        parent.addView(this, params)
    }

    fun notifyDataSetChanged() {
        refreshList?.notifyDataSetChanged()
    }

    fun getCurrentPage(): Int {
        return mPage
    }

    open fun beforeSuccess(data: E) {

    }

    open fun afterSuccess(data: E) {

    }

    open fun afterFailed(error: Throwable) {

    }

    public override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {

    }

    public override fun onItemLongClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int): Boolean {
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restores the listeners that onDetachedFromWindow cleared; both are null when
        // needRequest() returned false.
        refreshList?.setOnRefreshListener(onRefreshListener)
        refreshList?.setOnLoadMoreListener(onLoadMoreListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        refreshList?.run {
            // Clears the gesture listeners so a detached view does not start requests.
            setOnRefreshListener(null)
            setOnLoadMoreListener(null)
        }
    }
}
