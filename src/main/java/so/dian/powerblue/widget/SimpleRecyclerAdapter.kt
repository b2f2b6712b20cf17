/*
 * Base adapter for a single row layout, where every view type inflates getLayoutId() into a
 * SimpleViewHolder.
 */
package so.dian.powerblue.widget

import android.view.ViewGroup

abstract class SimpleRecyclerAdapter<E> : BaseRecyclerAdapter<E, SimpleViewHolder>() {
    protected abstract fun getLayoutId(): Int

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        return SimpleViewHolder(inflateView(getLayoutId(), parent))
    }

}
