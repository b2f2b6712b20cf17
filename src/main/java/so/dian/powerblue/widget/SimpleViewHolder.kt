/*
 * ViewHolder that only wraps the item view and adds no fields.
 */
package so.dian.powerblue.widget

import android.support.v7.widget.RecyclerView
import android.view.View

class SimpleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

}
