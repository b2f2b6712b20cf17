/*
 * A FrameLayout that inflates a swipe-to-refresh container holding a RecyclerView, wraps the
 * caller's adapter in a LoadMoreAdapter, and passes pull-to-refresh and load-more events on to
 * listeners set on it. The host sets its listeners and layout manager and then calls one
 * setAdapter overload. After data arrives it calls endRefreshing, and it calls endData once no
 * pages remain. The shared isEndData flag is set by endData and cleared by onRefresh, and it
 * decides whether load-more requests reach the listener. Both of those methods also swap the
 * footer layout and briefly turn off pooling for view type Integer.MAX_VALUE - 2.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper
import so.dian.common.utils.ConvertUtils
import so.dian.framework.R

class RefreshLoadMoreLayout : FrameLayout, OnRefreshListener, LoadMoreWrapper.OnLoadMoreListener {
    private var rvList: RecyclerView? = null
    private var swiperLayout: SwipeRefreshLayout? = null
    private var onRefreshListener: OnRefreshListener? = null
    private var onLoadMoreListener: LoadMoreWrapper.OnLoadMoreListener? = null
    private var loadMoreResId: Int = 0
    private var loadMoreWrapper: LoadMoreAdapter<*>? = null
    private var isEndData: Boolean = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.rv_layout_refresh_loadmore, this)
        rvList = findViewById(R.id.rv_list) as RecyclerView
        swiperLayout = findViewById(R.id.swiper_layout) as SwipeRefreshLayout
        swiperLayout!!.setColorSchemeResources(R.color.rv_refresh_circle)
        swiperLayout!!.setOnRefreshListener(this)
        rvList!!.getRecycledViewPool().setMaxRecycledViews(java.lang.Integer.MAX_VALUE - 2, 0)   //关闭该类型视图的缓存
    }

    fun setOnRefreshListener(onRefreshListener: OnRefreshListener?) {
        this.onRefreshListener = onRefreshListener
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        if (this.rvList != null) {
            this.rvList!!.setLayoutManager(layoutManager)
        }
    }

    /**
     * The footer is set before this layout registers itself as the load-more listener, so every
     * request passes through the end-of-data check in onLoadMoreRequested.
     */
    fun setAdapter(adapter: RecyclerView.Adapter<ViewHolder>) {
        if (rvList != null) {
            loadMoreWrapper = LoadMoreAdapter<RecyclerView.Adapter<ViewHolder>>(adapter)
            setLoadMoreView()
            loadMoreWrapper!!.setOnLoadMoreListener(this)
            rvList!!.setAdapter(loadMoreWrapper)
        }
    }

    /**
     * The caller can wrap the LoadMoreAdapter again, and the outer result becomes the
     * RecyclerView's adapter. getAdapter and notifyDataSetChanged therefore act on that outer
     * adapter, not on loadMoreWrapper.
     */
    fun setAdapter(adapter: RecyclerView.Adapter<ViewHolder>, emptyView: View?,
                   wrapAdapter: (RecyclerView.Adapter<ViewHolder>) -> RecyclerView.Adapter<ViewHolder>) {
        if (this.rvList != null) {
            loadMoreWrapper = LoadMoreAdapter(adapter)
            loadMoreWrapper!!.setEmptyView(emptyView)
            setLoadMoreView()
            loadMoreWrapper!!.setOnLoadMoreListener(this)
            rvList!!.setAdapter(wrapAdapter.invoke(loadMoreWrapper!! as RecyclerView.Adapter<ViewHolder>))
        }
    }

    fun setAdapter(adapter: RecyclerView.Adapter<ViewHolder>, emptyView: View?) {
        if (this.rvList != null) {
            this.loadMoreWrapper = LoadMoreAdapter<RecyclerView.Adapter<ViewHolder>>(adapter)
            loadMoreWrapper!!.setEmptyView(emptyView)
            setLoadMoreView()
            loadMoreWrapper!!.setOnLoadMoreListener(this)
            rvList!!.setAdapter(loadMoreWrapper)
        }
    }

    fun setOnLoadMoreListener(onLoadMoreListener: LoadMoreWrapper.OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Throws if no setAdapter overload has run yet.
     */
    fun getAdapter(): RecyclerView.Adapter<*> {
        return rvList!!.getAdapter()!!
    }

    fun notifyDataSetChanged() {
        val adapter = rvList!!.getAdapter()
        adapter!!.notifyDataSetChanged()
    }

    fun endRefreshing() {
        swiperLayout!!.setRefreshing(false)
    }

    /**
     * The progress circle is offset to end 20dp down, converted to pixels. onRefresh is called
     * directly because setRefreshing(true) alone does not notify the SwipeRefreshLayout listener.
     */
    fun beginRefreshing() {
        val context = getContext()
        swiperLayout!!.setProgressViewOffset(false, 0, ConvertUtils.dip2px(context!!, 20))
        swiperLayout!!.setRefreshing(true)
        onRefresh()
    }

    /**
     * Marks the list as finished so later load-more requests are dropped, and shows the
     * end-of-data footer.
     */
    fun endData() {
        isEndData = true
        rvList!!.getRecycledViewPool().setMaxRecycledViews(java.lang.Integer.MAX_VALUE - 2, 0)   //暂时关闭该类型视图的缓存
        if (loadMoreWrapper != null) {
            loadMoreWrapper!!.setLoadMoreView(R.layout.rv_view_enddata)
            // A count of 0 gives -1 and skips the rebind. Otherwise the list rebinds while that
            // view type's pool holds no views, so no pooled view with the old layout is reused.
            // Twenty milliseconds later the pool is allowed to keep one view again.
            if (loadMoreWrapper!!.getItemCount() - 1 >= 0) {
                this.notifyDataSetChanged()
                Handler().postDelayed(Runnable { rvList!!.getRecycledViewPool().setMaxRecycledViews(java.lang.Integer.MAX_VALUE - 2, 1) }, 20)
            }
        }
    }

    /**
     * 刷新
     */
    override fun onRefresh() {
        // Clears the end flag and restores the loading footer, using the same disable-then-restore
        // pooling steps as endData.
        isEndData = false
        rvList!!.getRecycledViewPool().setMaxRecycledViews(java.lang.Integer.MAX_VALUE - 2, 0)   //暂时关闭该类型视图的缓存
        if (loadMoreWrapper != null) {
            setLoadMoreView()
            if (loadMoreWrapper!!.getItemCount() - 1 >= 0) {
                this.notifyDataSetChanged()
                Handler().postDelayed(Runnable { rvList!!.getRecycledViewPool().setMaxRecycledViews(java.lang.Integer.MAX_VALUE - 2, 1) }, 20)
            }
        }
        // The host listener runs only after the footer has been reset, so a load-more fired during
        // the new load still gets through.
        if (onRefreshListener != null) {
            onRefreshListener!!.onRefresh()
        }
    }

    private fun setLoadMoreView() {
        // A resource id of zero or below falls back to the default loading layout.
        if (loadMoreResId <= 0) {
            loadMoreWrapper!!.setLoadMoreView(R.layout.rv_view_loadmore)
        } else {
            loadMoreWrapper!!.setLoadMoreView(loadMoreResId)
        }
    }

    fun setLoadMoreResId(loadMoreResId: Int) {
        this.loadMoreResId = loadMoreResId
    }

    /**
     * 加载更多
     */
    override fun onLoadMoreRequested() {
        // Requests are swallowed after endData until the next refresh.
        if (onLoadMoreListener != null && !isEndData) {
            onLoadMoreListener!!.onLoadMoreRequested()
        }
    }

    fun addItemDecoration(dividerItemDecoration: DividerItemDecoration) {
        rvList!!.addItemDecoration(dividerItemDecoration)
    }

    fun setEnableRefresh(enableRefresh: Boolean) {
        swiperLayout!!.setEnabled(enableRefresh)
    }
}
