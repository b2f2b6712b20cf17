/*
 * Wraps an adapter so its header views take the first positions and the inner items are shifted
 * after them. Each header gets its own view type, 100000 plus its index. That lets
 * onCreateViewHolder tell headers from inner rows and hand back the stored view.
 */
package so.dian.framework.recyclerview

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.zhy.adapter.recyclerview.base.ViewHolder

/** Wraps an adapter with header rows before its items. */
class HeaderFooterAdapter(private val innerAdapter: RecyclerView.Adapter<ViewHolder>) : RecyclerView.Adapter<ViewHolder>() {

    companion object {
        private const val BASE_ITEM_TYPE_HEADER = 100000
    }

    private val headerViews = ArrayList<View>()

    init {
        // Any onChanged of the inner adapter refreshes the whole wrapper.
        innerAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }
        })
    }

    fun addHeaderView(view: View) {
        headerViews.add(view)
    }

    override fun getItemCount(): Int {
        return headerViews.size + innerAdapter.itemCount
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 2 headers, position 1 gives type 100001 and position 5 asks the inner
        // adapter for its type at 3.
        if (position < headerViews.size) {
            return BASE_ITEM_TYPE_HEADER + position
        }
        return innerAdapter.getItemViewType(position - headerViews.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Types outside 100000 to 100000+headers-1 go to the inner adapter, so it must not use
        // that range itself.
        if (viewType < BASE_ITEM_TYPE_HEADER || viewType >= BASE_ITEM_TYPE_HEADER + headerViews.size) {
            return innerAdapter.onCreateViewHolder(parent, viewType)
        }
        val view = headerViews[viewType - BASE_ITEM_TYPE_HEADER]
        (view.parent as? ViewGroup)?.removeView(view)
        return ViewHolder(parent.context, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val inner = position - headerViews.size
        // Header rows are prebuilt views and need no binding.
        if (inner < 0) {
            return
        }
        innerAdapter.onBindViewHolder(holder, inner)
    }
}
