/*
 * Lays out headers, data items and footers like a list and picks a renderer for each position
 * through its item view type. Headers take types 0,1,2... and footers take -1,-2,... A data item
 * takes the header count plus the index of the last normal renderer whose predicate accepts the
 * data index. getViewRenderer reverses this mapping. When the data list is empty, only the empty
 * renderer shows, as a single item of type 0.
 */
package so.dian.powerblue.widget

import android.support.v7.widget.RecyclerView

/**
 * 目前只支持LinearLayoutManager
 */
class ListViewLikeRendererManager<E> : RendererManager<E>() {

    private val headers = LinkedHashSet<ViewRenderer<E, *>>()
    private val footers = LinkedHashSet<ViewRenderer<E, *>>()
    private var empty: ViewRenderer<E, *>? = null
    /**
     * Kept in insertion order and searched from the end, so when several predicates match, the one
     * added later wins.
     */
    private val normals = mutableSetOf<Pair<ViewRenderer<E, *>, (Int) -> Boolean>>()


    fun <T : RecyclerView.ViewHolder, R : ViewRenderer<E, T>> addHeader(header: R) {
        headers += header
    }

    fun <T : RecyclerView.ViewHolder, R : ViewRenderer<E, T>> addFooter(footer: R) {
        footers += footer
    }

    fun <T : RecyclerView.ViewHolder, R : ViewRenderer<E, T>> setEmpty(empty: R) {
        this.empty = empty
    }

    fun <T : RecyclerView.ViewHolder, R : ViewRenderer<E, T>> addNormal(normal: R, predicate: (Int) -> Boolean) {
        normals += (normal to predicate)
    }

    fun <T : RecyclerView.ViewHolder, R : ViewRenderer<E, T>> setNormal(normal: R) {
        normals.clear()
        // Replaces all normal renderers with one that accepts every index.
        normals += (normal to { true })
    }

    override fun getItemCount(): Int {
        val dataListSize = dataList.size
        return if (dataListSize == 0) {
            // 如果列表为空，空布局者替代全部布局
            if (empty == null) 0 else 1
        } else {
            headers.size + dataListSize + footers.size
        }
    }

    override fun getViewRenderer(itemViewType: Int): ViewRenderer<E, *>? {
        if (dataList.isEmpty()) {
            return empty
        }
        return when {
            // Footer type -1 maps to index 0, -2 to index 1.
            itemViewType < 0 -> footers.elementAt(Math.abs(itemViewType + 1))
            itemViewType < headers.size -> headers.elementAt(itemViewType)
            else -> normals.elementAt(itemViewType - headers.size).first
        }
    }

    /**
     * header返回0，1，2...，footer返回-1，-2，-3...，普通item返回header数量加上最后一个匹配的normal的序号
     */
    override fun getItemViewType(viewItemIndex: Int): Int {
        val dataListSize = dataList.size
        if (dataListSize == 0) {
            return 0
        }
        val headerSize = headers.size
        // With 2 headers, 3 data items and 1 footer, view 4 is data item 2, and view 5 gets type
        // -(5-3-2+1) = -1.
        return when {
            viewItemIndex < headerSize -> viewItemIndex
            viewItemIndex < headerSize + dataListSize -> {
                // The index is inside the data range here, so getDataItemIndex returns a value.
                val dataItemIndex = getDataItemIndex(viewItemIndex)!!
                normals.indexOfLast { it.second(dataItemIndex) }
                    .takeIf { it != -1 }?.plus(headerSize)
                    ?: throw IllegalStateException("未找到合适的ViewRenderer")
            }
            else -> -(viewItemIndex - dataListSize - headerSize + 1)
        }
    }

    override fun getViewItemIndex(dataItemIndex: Int): Int {
        // Shifts data indexes past the headers: with two headers, data item 0 is view 2.
        return if (dataList.isEmpty() && empty != null) 1 else dataItemIndex + headers.size
    }

    override fun getDataItemIndex(viewItemIndex: Int): Int? {
        val size = dataList.size
        if (size == 0) {
            return null
        }
        val headerSize = headers.size
        // Header positions, footer positions and an empty list all give null.
        return if (viewItemIndex in headerSize until size + headerSize) viewItemIndex - headerSize else null
    }
}
