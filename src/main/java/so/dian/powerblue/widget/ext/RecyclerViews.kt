/*
 * Adds item click handling to a RecyclerView by giving each child a click listener when it
 * attaches and removing it when it detaches.
 */
package so.dian.powerblue.widget.ext

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 列表项点击：(被点的item view, adapter位置, item id)
 */
fun RecyclerView.setOnItemClickListener(listener: (view: View, position: Int, id: Long) -> Unit) {
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // This replaces any click listener the adapter has put on an item's root view.
            view.setOnClickListener {
                val position = getChildAdapterPosition(it)
                // A view being removed has no adapter position, so its click is dropped. The id is
                // the adapter's stable id, or NO_ID when the adapter has none.
                if (position != RecyclerView.NO_POSITION) listener(it, position, getChildItemId(it))
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnClickListener(null)
        }
    })
}
