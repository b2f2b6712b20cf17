/*
 * Links a list adapter to ViewRenderers keyed by item view type and maps between view and data
 * indexes. The adapter holds the data, which is exposed here read-only. Subclasses override the
 * open methods to add extra positions or to choose types.
 */
package so.dian.powerblue.widget

import android.support.v7.widget.RecyclerView
import android.util.SparseArray

/**
 * 维护adapter、dataList和renderers
 */
open class RendererManager<E> {

    private val adapter = RendererRecyclerViewAdapter<E>()

    protected val dataList = adapter as List<E>

    /**
     * Only the base getViewRenderer reads this. With the base getItemViewType, every item uses
     * type 0.
     */
    private val renderers = SparseArray<ViewRenderer<E, *>>()

    fun getAdapter(): MultipleItemTypeAdapter<E> {
        // The back-reference is set here, so the adapter is linked to this manager only after
        // getAdapter has been called.
        adapter.rendererManager = this
        return adapter
    }

    /**
     * 获取某个位置上ViewHolder的ViewItemType
     */
    open fun getItemViewType(viewItemIndex: Int): Int {
        return 0
    }

    fun <T : RecyclerView.ViewHolder, R : ViewRenderer<E, T>> addViewRenderer(itemViewType: Int, renderer: R) {
        renderers.put(itemViewType, renderer)
    }

    /**
     * 根据itemViewType获取ViewRenderer
     */
    open fun getViewRenderer(itemViewType: Int): ViewRenderer<E, *>? {
        return renderers.get(itemViewType)
    }

    /**
     * dataItemIndex转换成viewItemIndex
     */
    open fun getViewItemIndex(dataItemIndex: Int): Int {
        return dataItemIndex
    }

    /**
     * viewItemIndex转换成dataItemIndex，不在范围内返回null
     */
    open fun getDataItemIndex(viewItemIndex: Int): Int? {
        return if (viewItemIndex in 0 until getItemCount()) viewItemIndex else null
    }

    /**
     * 列表item总数
     */
    open fun getItemCount(): Int {
        return dataList.size
    }

}
