package so.dian.framework.recyclerview

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.zhy.adapter.recyclerview.base.ViewHolder

/** Wraps an adapter with header rows before and footer rows after its items. */
class HeaderFooterAdapter(private val innerAdapter: RecyclerView.Adapter<ViewHolder>) : RecyclerView.Adapter<ViewHolder>() {

    companion object {
        private const val BASE_ITEM_TYPE_HEADER = 100000
        private const val BASE_ITEM_TYPE_FOOTER = 200000
    }

    private val headerViews = ArrayList<View>()
    private val footerViews = ArrayList<View>()

    init {
        innerAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }
        })
    }

    fun addHeaderView(view: View) {
        headerViews.add(view)
    }

    fun addFootView(view: View) {
        footerViews.add(view)
    }

    fun getHeadersCount(): Int {
        return headerViews.size
    }

    fun getFootersCount(): Int {
        return footerViews.size
    }

    override fun getItemCount(): Int {
        return headerViews.size + innerAdapter.itemCount + footerViews.size
    }

    override fun getItemViewType(position: Int): Int {
        if (position < headerViews.size) {
            return BASE_ITEM_TYPE_HEADER + position
        }
        val inner = position - headerViews.size
        if (inner >= innerAdapter.itemCount) {
            return BASE_ITEM_TYPE_FOOTER + inner - innerAdapter.itemCount
        }
        return innerAdapter.getItemViewType(inner)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = when {
            viewType >= BASE_ITEM_TYPE_HEADER && viewType < BASE_ITEM_TYPE_HEADER + headerViews.size -> headerViews[viewType - BASE_ITEM_TYPE_HEADER]
            viewType >= BASE_ITEM_TYPE_FOOTER && viewType < BASE_ITEM_TYPE_FOOTER + footerViews.size -> footerViews[viewType - BASE_ITEM_TYPE_FOOTER]
            else -> return innerAdapter.onCreateViewHolder(parent, viewType)
        }
        (view.parent as? ViewGroup)?.removeView(view)
        return ViewHolder(parent.context, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val inner = position - headerViews.size
        if (inner < 0 || inner >= innerAdapter.itemCount) {
            return
        }
        innerAdapter.onBindViewHolder(holder, inner)
    }
}
