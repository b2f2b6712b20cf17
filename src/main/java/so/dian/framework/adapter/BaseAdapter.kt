/*
 * Generic list adapter base that leaves row creation and binding to subclasses. getView creates a
 * holder only when no view is recycled, stores it in the row's tag and always rebinds it; setData
 * swaps the list and asks the list view to refresh.
 */
package so.dian.framework.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseAdapter<T>(protected var mContext: Context, protected var mDataList: List<T>?) : android.widget.BaseAdapter() {
    protected var mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun getCount(): Int {
        // A null list counts as empty.
        return if (mDataList == null) 0 else mDataList!!.size
    }

    override fun getItem(position: Int): Any? {
        // A null list yields null; otherwise an out-of-range position throws.
        return if (mDataList == null) null else mDataList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: BaseViewHolder
        if (convertView == null) {
            holder = onCreateViewHolder(position, parent)
            holder.itemView!!.tag = holder
        } else {
            // Assumes every recycled view came from this adapter with a holder in its tag, or the
            // cast fails.
            holder = convertView.tag as BaseViewHolder
        }
        onBindViewHolder(holder, position)
        convertView = holder.itemView
        return convertView
    }

    fun setData(data: List<T>) {
        mDataList = data
        notifyDataSetChanged()
    }

    protected abstract fun onCreateViewHolder(pos: Int, parent: ViewGroup): BaseViewHolder

    protected abstract fun onBindViewHolder(baseViewHolder: BaseViewHolder, pos: Int)

    abstract class BaseViewHolder protected constructor(itemView: View?) {
        var itemView: View? = null

        init {
            // Rejecting null here lets getView always tag and return itemView.
            if (itemView == null) {
                throw IllegalArgumentException("itemView may not be null")
            }
            this.itemView = itemView
        }
    }
}
