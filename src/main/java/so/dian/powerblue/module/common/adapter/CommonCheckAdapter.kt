package so.dian.powerblue.module.common.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

/**
 * The isMulti flag is read on every click, so changing it later only affects future clicks and
 * leaves an existing multi-item selection untouched.
 */
abstract class CommonCheckAdapter<T>(context: Context, layoutId: Int, datas: List<T>, var isMulti: Boolean) : CommonAdapter<T>(context, layoutId, datas) {

    /**
     * Selection is matched by equals, so items in datas that are equal share one checked state.
     */
    var selectedOptions: ArrayList<T>? = ArrayList()

    var onItemListener: MultiItemTypeAdapter.OnItemClickListener? = null

    // In single-choice mode this is the first selected item; otherwise null.
    var selectOption: T? = null
        get() {
            return if (!isMulti && selectedOptions != null && selectedOptions!!.size > 0) {
                selectedOptions!![0]
            } else null
        }

    // Wraps the given listener so that clicks update the selection before being forwarded.
    override  fun setOnItemClickListener(onItemClickListener: MultiItemTypeAdapter.OnItemClickListener?) {
        super.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
                if (isMulti) {
                    // Toggle: the first click on row 2 adds datas[2] and a second click removes it
                    // again.
                    val isAdd = selectedOptions!!.contains(getDatas()[position])
                    if (isAdd) {
                        selectedOptions?.remove(getDatas()[position])
                    } else {
                        selectedOptions?.add(getDatas()[position])
                    }

                } else {
                    // Clearing before adding keeps at most one item, so clicking the selected row
                    // again leaves it selected.
                    selectedOptions?.clear()
                    selectedOptions?.add(getDatas()[position])
                }
                // A full refresh lets the previously checked rows redraw as well, and it runs
                // before forwarding so the caller sees the updated selection.
                notifyDataSetChanged()
                onItemClickListener?.onItemClick(view, holder, position)
            }

            override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
                onItemClickListener?.onItemLongClick(view, holder, position)
                // Long clicks leave the selection unchanged and are always reported as consumed,
                // even with no listener set.
                return true
            }
        })
    }

}
