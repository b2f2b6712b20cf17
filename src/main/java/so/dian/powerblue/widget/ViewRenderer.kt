/*
 * Renderer for one view type that creates its holder and binds a possibly null data item; payload
 * binds default to full binds.
 */
package so.dian.powerblue.widget

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

abstract class ViewRenderer<E,VH: RecyclerView.ViewHolder> {

    abstract fun onCreateViewHolder(parent: ViewGroup): VH

    open fun onBindViewHolder(holder: VH, position: Int, dataItem: E?) {
        // Nothing Here.
    }

    open fun onBindViewHolder(holder: VH, position: Int, dataItem: E?, payloads: List<Any>) {
        onBindViewHolder(holder, position, dataItem)
    }
}
