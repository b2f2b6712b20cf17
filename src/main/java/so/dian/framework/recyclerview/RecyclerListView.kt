/*
 * An abstract FrameLayout that shows a paged, pull-to-refresh list of T, fetched either from a
 * CommonApi GET or POST through RetrofitHelper or from an asset file, and parsed with fastjson.
 * init builds the RefreshLoadMoreLayout, the adapter, the divider and the listeners; refresh and
 * load-more both lead into requestListData, which replaces or appends to dataList and advances
 * mPage. Subclasses supply the adapter, URL, params and element class, and may override the hooks.
 * isRequesting stops overlapping requests, and the listeners are removed on detach and set again
 * on attach.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.alibaba.fastjson.JSONObject
import com.javalong.rr.api.RetrofitHelper
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import so.dian.common.utils.ListUtils
import so.dian.framework.R
import so.dian.framework.api.CommonApi

/**
 * 列表样式
 */
abstract class RecyclerListView<T> : FrameLayout, MultiItemTypeAdapter.OnItemClickListener {
    /**
     * Index of the next page to request; at 0 the next success replaces dataList, and each success
     * increments it.
     */
    var mPage: Int = 0
    /**
     * True while a request is in flight; refresh and load-more calls that arrive then are dropped.
     */
    private var isRequesting: Boolean = false
    /**
     * A response shorter than this marks the end of data, and load-more uses it to check that
     * every earlier page was full.
     */
    val pageSize: Int = 20

    var refreshList: RefreshLoadMoreLayout? = null
    private var onRefreshListener: SwipeRefreshLayout.OnRefreshListener? = null
    private var onLoadMoreListener: LoadMoreWrapper.OnLoadMoreListener? = null


    /**
     * Backing list handed to the adapter in init, so changes here show after notifyDataSetChanged.
     */
    val dataList: ArrayList<T> = ArrayList()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    /**
     * Runs from both constructors, so the overridable hooks it calls (newAdapter, needRequest,
     * getEmptyView and others) run before subclass property initializers.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_recycler_list, this)
        refreshList = findViewById(R.id.refreshList) as RefreshLoadMoreLayout
        refreshList!!.setLayoutManager(LinearLayoutManager(context))
        val adapter = newAdapter(dataList)
        adapter.setOnItemClickListener(this)
        // Without requests, a separate load-more layout resource is used.
        if (!needRequest()) {
            refreshList!!.setLoadMoreResId(R.layout.rv_empty_loadmore)
        }
        // The lambda lets subclasses add header and footer views by wrapping the inner adapter
        // through prepareHeaderAndFooterView.
        refreshList!!.setAdapter(adapter, getEmptyView(), { wrapAdapter(it) })
        if (needShowDivider()) {
            refreshList!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST, R.drawable.bg_divider, needLastDivider()))
        }

        if (needRequest()) {
            onRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Resets the page only when idle; during an in-flight request, requestListData
                    // just ends the refresh indicator.
                    if (!isRequesting) mPage = 0
                    requestListData()
                }
            }
            refreshList!!.setOnRefreshListener(onRefreshListener)
            onLoadMoreListener = object : LoadMoreWrapper.OnLoadMoreListener {
                override fun onLoadMoreRequested() {
                    // Loads more only after at least one page and only if every page so far was
                    // full: with mPage 2 this needs at least 40 items, so with 35 it is skipped.
                    if (mPage > 0 && mPage * pageSize <= dataList.size) {
                        requestListData()
                    }
                }
            }
            refreshList!!.setOnLoadMoreListener(onLoadMoreListener)
        } else {
            refreshList!!.setEnableRefresh(false)
        }
    }

    open fun processResponseToList(data: String, requestClass: Class<T>): List<T> {
        return JSONObject.parseArray(data, requestClass)
    }

    private fun wrapAdapter(adapter: RecyclerView.Adapter<ViewHolder>): HeaderFooterAdapter {
        val wrap = HeaderFooterAdapter(adapter)
        return prepareHeaderAndFooterView(wrap)
    }

    val currentPage: Int
        get() = mPage

    private fun requestListData() {
        if (isRequesting) {
            refreshList!!.endRefreshing()
            return
        }
        isRequesting = true

        var observable: Observable<String>?
        if (TextUtils.isEmpty(mockFilePath())) {
            observable = if (isGetMethod()) RetrofitHelper.getInstance().getApi(CommonApi::class.java).get(getRequestUrl(), getRequestParams()) else RetrofitHelper.getInstance().getApi(CommonApi::class.java).post(getRequestUrl(), getRequestParams())
        } else {
            // Emits the asset bytes decoded with the platform default charset; an error opening or
            // reading the file reaches the error consumer.
            observable = Observable.create<String> {
                val inputStream = context.assets.open(mockFilePath())
                var bs = inputStream.readBytes()
                it.onNext(String(bs))
            }
        }


        // On success the list is parsed, shown to beforeSuccess, used to replace or extend
        // dataList, and then the view is updated and the page advanced.
        observable?.subscribe(Consumer { s ->
            val list = processResponseToList(s, getRequestClass())
                    beforeSuccess(list)
                    // Page 0 clears even when the list is empty, so a refresh with no results
                    // leaves the list empty.
                    if (mPage == 0) {
                        dataList.clear()
                        if (ListUtils.isNotEmpty(list)) {
                            dataList.addAll(list)
                        }
                    } else {
                        if (ListUtils.isNotEmpty(list)) {
                            dataList.addAll(list)
                        }
                    }
                    refreshList!!.visibility = View.VISIBLE
                    refreshList!!.endRefreshing()
                    // With pageSize 20, a response of 12 items calls endData and no further
                    // load-more follows.
                    if (pageSize > list.size) {
                        refreshList!!.endData()
                    }
                    refreshList!!.notifyDataSetChanged()
                    afterSuccess(list)
                    // Incremented after afterSuccess, so the hooks still read the page just loaded
                    // through currentPage.
                    mPage++
            isRequesting = false
        }, Consumer {
            // A failure leaves mPage and dataList unchanged, so the next refresh or load-more asks
            // for the same page again.
            refreshList!!.endRefreshing()
            afterFailed(it)
            isRequesting = false
        })
    }

    abstract fun newAdapter(dataList: List<T>): CommonAdapter<T>
    abstract fun getRequestUrl(): String
    /**
     * 如果没有网络请求，则实现此方法加载文件
     * */
    open fun mockFilePath(): String {
        return ""
    }

    abstract fun getRequestClass(): Class<T>
    abstract fun getRequestParams(): JSONObject

    open fun needRequest(): Boolean {
        return true
    }

    open fun isGetMethod(): Boolean {
        return true
    }

    open fun needShowDivider(): Boolean {
        return true
    }

    open fun needLastDivider(): Boolean {
        return true
    }

    open fun getEmptyView(): View? {
        return null
    }

    open fun beforeSuccess(list: List<T>) {
    }

    open fun afterSuccess(list: List<T>) {
    }

    open fun afterFailed(error: Throwable) {
    }

    open fun prepareHeaderAndFooterView(adapter: HeaderFooterAdapter): HeaderFooterAdapter {
        return adapter;
    }

    /**
     * Goes back to the first page unless a request is running, then starts the layout's refresh.
     */
    fun beginRefreshing() {
        if (!isRequesting) mPage = 0
        refreshList!!.beginRefreshing()
    }

    override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun onItemLongClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int): Boolean {
        return false
    }

    fun attachToParent(parent: ViewGroup) {
        parent.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun notifyDataSetChanged() {
        refreshList!!.notifyDataSetChanged()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Sets again the listeners removed on detach; both are null when needRequest is false.
        refreshList?.setOnRefreshListener(onRefreshListener)
        refreshList?.setOnLoadMoreListener(onLoadMoreListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the listeners so a detached view is not asked to refresh or load more.
        refreshList?.let {
            it.setOnRefreshListener(null)
            it.setOnLoadMoreListener(null)
        }
    }
}
