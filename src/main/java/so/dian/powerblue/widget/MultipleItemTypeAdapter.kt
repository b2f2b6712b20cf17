/*
 * Adapter type that is itself a mutable list of its items.
 */
package so.dian.powerblue.widget

import android.support.v7.widget.RecyclerView

abstract class MultipleItemTypeAdapter<E> : RecyclerView.Adapter<RecyclerView.ViewHolder>(), MutableList<E>
