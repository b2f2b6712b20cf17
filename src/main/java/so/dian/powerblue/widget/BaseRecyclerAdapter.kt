/*
 * Holds the items for a RecyclerView and sends the matching adapter notification after each
 * change. Subclasses supply the view holders. When headers or footers move view positions away
 * from list indexes, subclasses override getDataItemPosition; add, remove and get pass view
 * positions through that hook before touching the list.
 */
package so.dian.powerblue.widget

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * 列表适配器基类
 */
abstract class BaseRecyclerAdapter<E, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private val mDataList = mutableListOf<E>()

    /**
     * Read-only live view of the backing list, not a copy.
     */
    val dataList:List<E> get() = mDataList

    fun clear() {
        mDataList.clear()
        notifyDataSetChanged()
    }

    fun replaceAll(collection: Collection<E>) {
        mDataList.clear()
        mDataList.addAll(collection)
        notifyDataSetChanged()
    }

    /**
     * An empty collection changes nothing and sends no notification. Otherwise the inserted range
     * starts at the old size: 3 items plus 2 new notifies positions 3 and 4.
     */
    fun addAll(collection: Collection<E>) {
        if (collection.isNotEmpty()) {
            val size = mDataList.size
            mDataList.addAll(collection)
            notifyItemRangeInserted(size, collection.size)
        }
    }

    fun add(viewItemPosition: Int, item: E) {
        val dataItemPosition = getDataItemPosition(viewItemPosition)
        // A mapped index outside 0..size falls back to appending. The notification still uses the
        // view position.
        if (dataItemPosition in 0..mDataList.size) {
            mDataList.add(dataItemPosition, item)
        } else {
            mDataList.add(item)
        }
        notifyItemInserted(viewItemPosition)
    }

    fun add(item: E) {
        mDataList.add(item)
        notifyItemInserted(itemCount - 1)
    }

    fun remove(viewItemPosition: Int) {
        val dataItemPosition = getDataItemPosition(viewItemPosition)
        // removeAt throws IndexOutOfBoundsException if the mapped index is outside the list.
        mDataList.removeAt(dataItemPosition)
        notifyItemRemoved(viewItemPosition)
    }

    /**
     * 如果可能存在head或者footer，子类必须重写此方法
     */
    open fun getDataItemPosition(viewItemPosition: Int): Int {
        return viewItemPosition
    }

    override fun getItemCount() = mDataList.size

    operator fun get(viewItemPosition: Int) = mDataList[getDataItemPosition(viewItemPosition)]

    protected fun inflateView(@LayoutRes layout: Int, parent: ViewGroup) =
        LayoutInflater.from(parent.context).inflate(layout, parent, false)!!

    /**
     * Ids equal the position, so an item that moves gets a different id.
     */
    override fun getItemId(viewItemPosition: Int): Long {
        return viewItemPosition.toLong()
    }

}
