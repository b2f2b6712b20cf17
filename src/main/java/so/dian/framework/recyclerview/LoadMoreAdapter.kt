/*
 * Wraps an adapter and lays out one of two cases. When an empty view is set and the inner adapter
 * has no items, the empty view is the only row. Otherwise the inner items come first, followed by
 * one footer row when a footer layout is set. The setters return the adapter for chaining but do
 * not notify, so they belong before the list is shown.
 */
package so.dian.framework.recyclerview

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper

/**
 * Wraps an adapter and adds a load-more footer row (view type Int.MAX_VALUE - 2) after its items; binding
 * the footer asks the listener for more. With no items and an empty view set, the empty view is the only row.
 */
class LoadMoreAdapter<T : RecyclerView.Adapter<ViewHolder>>(private val innerAdapter: T) : RecyclerView.Adapter<ViewHolder>() {

    companion object {
        /**
         * Kept near Int.MAX_VALUE so they don't meet the inner adapter's own types in normal use.
         */
        const val ITEM_TYPE_LOAD_MORE = Int.MAX_VALUE - 2
        const val ITEM_TYPE_EMPTY = Int.MAX_VALUE - 1
    }

    /**
     * 0 means no footer layout; hasLoadMore tests for it.
     */
    private var loadMoreLayoutId: Int = 0
    private var emptyView: View? = null
    private var onLoadMoreListener: LoadMoreWrapper.OnLoadMoreListener? = null

    init {
        innerAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }
        })
    }

    fun setLoadMoreView(layoutId: Int): LoadMoreAdapter<T> {
        loadMoreLayoutId = layoutId
        return this
    }

    fun setEmptyView(view: View?): LoadMoreAdapter<T> {
        emptyView = view
        return this
    }

    fun setOnLoadMoreListener(listener: LoadMoreWrapper.OnLoadMoreListener?): LoadMoreAdapter<T> {
        onLoadMoreListener = listener
        return this
    }

    private fun isEmpty(): Boolean {
        // Without an empty view, an empty list shows the footer alone, if one is set.
        return emptyView != null && innerAdapter.itemCount == 0
    }

    private fun hasLoadMore(): Boolean {
        return loadMoreLayoutId != 0
    }

    override fun getItemCount(): Int {
        if (isEmpty()) {
            return 1
        }
        // Example: 10 items with a footer layout gives 11 rows, the footer at position 10; without
        // one it gives 10.
        return innerAdapter.itemCount + if (hasLoadMore()) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        if (isEmpty()) {
            return ITEM_TYPE_EMPTY
        }
        // Any position past the inner items is the footer, and getItemCount allows only one.
        if (position >= innerAdapter.itemCount) {
            return ITEM_TYPE_LOAD_MORE
        }
        return innerAdapter.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == ITEM_TYPE_EMPTY) {
            // isEmpty only yields this type when emptyView is non-null.
            val view = emptyView!!
            (view.parent as? ViewGroup)?.removeView(view)
            // MATCH_PARENT both ways lets the empty view fill the list.
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return ViewHolder(parent.context, view)
        }
        if (viewType == ITEM_TYPE_LOAD_MORE) {
            // The footer is inflated fresh from the layout id each time a holder is created.
            return ViewHolder(parent.context, LayoutInflater.from(parent.context).inflate(loadMoreLayoutId, parent, false))
        }
        return innerAdapter.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == ITEM_TYPE_EMPTY) {
            return
        }
        if (type == ITEM_TYPE_LOAD_MORE) {
            // Fires on every bind of the footer, including rebinds after notifyDataSetChanged, so
            // the listener must cope with repeated requests.
            onLoadMoreListener?.onLoadMoreRequested()
            return
        }
        // Inner positions pass through unchanged, since the footer comes after them.
        innerAdapter.onBindViewHolder(holder, position)
    }
}
