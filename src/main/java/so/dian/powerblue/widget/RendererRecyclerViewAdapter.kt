/*
 * Holds a list of data items and exposes it through MutableList-style methods. Each mutation is
 * followed by the matching RecyclerView notification at the position that rendererManager maps the
 * data index to. RecyclerView callbacks for item count, view type, holder creation and binding are
 * all delegated to rendererManager. It translates between view positions and data indices and
 * supplies a renderer per view type. rendererManager must be assigned before the adapter is
 * attached or mutated. Iterator and sublist access throw UnsupportedOperationException.
 */
package so.dian.powerblue.widget

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * Adapter that keeps the data list and hands view creation and binding to the
 * renderers provided by [rendererManager].
 */
class RendererRecyclerViewAdapter<E> : MultipleItemTypeAdapter<E>() {
    /**
     * Backing store whose indices are data indices, which may differ from the adapter positions
     * reported to RecyclerView.
     */
    private val mDataList: MutableList<E> = mutableListOf()

    /**
     * Must be set before any RecyclerView callback or list mutation, since reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rendererManager: RendererManager<E>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A null renderer means the manager has no renderer for this view type, which ends in the
        // exception below instead of a holder.
        var viewRenderer = rendererManager.getViewRenderer(viewType)
        viewRenderer?.let { return viewRenderer.onCreateViewHolder(parent) }

        throw RuntimeException("Unsupported viewType")
    }

    private fun getViewItemIndex(dataItemIndex: Int): Int {
        return rendererManager.getViewItemIndex(dataItemIndex)
    }
    /**
     * A null result means the view position has no data item behind it, and the binders then pass
     * null to the renderer.
     */
    private fun getDataItemIndex(viewItemIndex: Int): Int? {
        return rendererManager.getDataItemIndex(viewItemIndex)
    }

    override fun getItemViewType(position: Int): Int {
        return rendererManager.getItemViewType(position)
    }

    /**
     * The count comes from the manager rather than mDataList, so view positions can outnumber data
     * items.
     */
    override fun getItemCount(): Int {
        return rendererManager.getItemCount()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The renderer is chosen by the position's view type and receives the mapped data item, or
        // null when the position maps to none.
        var viewRenderer = rendererManager.getViewRenderer(getItemViewType(position))
        viewRenderer?.let {
            (viewRenderer as ViewRenderer<E, RecyclerView.ViewHolder>).onBindViewHolder(holder, position, getDataItemIndex(position)?.let { mDataList[it] })

            return
        }

        throw RuntimeException("Unsupported viewType")
    }

    /**
     * Payload variant with the same lookup; ViewRenderer's default implementation falls back to
     * the full bind when a renderer does not override it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        var viewRenderer = rendererManager.getViewRenderer(getItemViewType(position))
        viewRenderer?.let {
            (viewRenderer as ViewRenderer<E, RecyclerView.ViewHolder>).onBindViewHolder(holder, position, getDataItemIndex(position)?.let { mDataList[it]}, payloads)

            return
        }

        throw RuntimeException("Unsupported viewType")
    }

    //------------------------------------------------------------------------------------
    //Collection<E>
    override val size: Int
        get() = mDataList.size

    override fun contains(element: E): Boolean {
        return mDataList.contains(element)
    }

    override fun containsAll(elements: Collection<E>): Boolean {
        return mDataList.containsAll(elements)
    }

    override fun isEmpty(): Boolean {
        return mDataList.isEmpty()
    }

    override fun add(element: E): Boolean {
        // The view position is computed from the old size, which is the data index the new element
        // takes, so with 3 items it maps index 3.
        val insertedViewPosition = getViewItemIndex(mDataList.size)
        mDataList.add(element)
        notifyItemInserted(insertedViewPosition)

        return true
    }

    override fun addAll(elements: Collection<E>): Boolean {
        // The start is mapped from the old size as in add, and nothing is notified when addAll
        // returns false, for example for an empty collection.
        val insertedStart = getViewItemIndex(mDataList.size)
        val result = mDataList.addAll(elements)
        if (result) {
            notifyItemRangeInserted(insertedStart, elements.size)
        }
        return result
    }

    override fun clear() {
        mDataList.clear()
        // Every data index is gone, so a full refresh replaces per-item notifications.
        notifyDataSetChanged()
    }

    override fun iterator(): MutableIterator<E> {
        // Iteration is not supported; elements are reached through get and indexOf.
        throw UnsupportedOperationException("Unsupported Operation")
    }

    /**
     * MutableCollection
     */

    override fun remove(element: E): Boolean {
        // Only the first equal element is removed, and its view position is mapped while that
        // index still refers to it.
        val removePos = mDataList.indexOf(element)
        if (removePos >= 0) {
            val viewPosition = getViewItemIndex(removePos)
            mDataList.removeAt(removePos)
            notifyItemRemoved(viewPosition)
        }
        return removePos >= 0
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        // Removed elements may be scattered, so a full refresh is issued instead of per-item
        // removals.
        val listChanged = mDataList.removeAll(elements)
        if (listChanged) {
            notifyDataSetChanged()
        }
        return listChanged
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        val listChanged = mDataList.retainAll(elements)
        if (listChanged) {
            notifyDataSetChanged()
        }
        return listChanged
    }

    /**
     * MutableList
     */
    override fun get(index: Int): E {
        return mDataList[index]
    }

    override fun indexOf(element: E): Int {
        return mDataList.indexOf(element)
    }

    override fun lastIndexOf(element: E): Int {
        return mDataList.lastIndexOf(element)
    }

    override fun add(index: Int, element: E) {
        // Mapped before insertion, so the notified position is where the element at index will
        // appear.
        val insertedViewPosition = getViewItemIndex(index)
        mDataList.add(index, element)
        notifyItemInserted(insertedViewPosition)
    }

    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        val insertedStart = getViewItemIndex(index)
        val result = mDataList.addAll(index, elements)
        if (result) {
            notifyItemRangeInserted(insertedStart, elements.size)
        }
        return result
    }

    override fun listIterator(): MutableListIterator<E> {
        throw UnsupportedOperationException("Unsupported Operation")
    }

    override fun listIterator(index: Int): MutableListIterator<E> {
        throw UnsupportedOperationException("Unsupported Operation")
    }

    override fun removeAt(index: Int): E {
        // Mapped before removal, while index still refers to the element being removed.
        val viewPosition = getViewItemIndex(index)
        val result = mDataList.removeAt(index)
        notifyItemRemoved(viewPosition)
        return result
    }

    override fun set(index: Int, element: E): E {
        // The size is unchanged, so a change notification at the mapped position is enough.
        val viewPosition = getViewItemIndex(index)
        val oldElement = mDataList.set(index, element)
        notifyItemChanged(viewPosition)
        return oldElement
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<E> {
        throw UnsupportedOperationException("Unsupported Operation")
    }
}
