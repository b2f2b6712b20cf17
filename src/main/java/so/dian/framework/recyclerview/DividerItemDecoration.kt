package so.dian.framework.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

/** Draws a drawable between the rows (VERTICAL_LIST) or columns (HORIZONTAL_LIST) of a list. */
class DividerItemDecoration @JvmOverloads constructor(context: Context, private val orientation: Int, dividerRes: Int,
                                                      private val needLastDivider: Boolean = true) : RecyclerView.ItemDecoration() {

    companion object {
        const val HORIZONTAL_LIST = 0
        const val VERTICAL_LIST = 1
    }

    private val divider: Drawable = ContextCompat.getDrawable(context, dividerRes)!!

    private fun size(): Int {
        val s = if (orientation == VERTICAL_LIST) divider.intrinsicHeight else divider.intrinsicWidth
        return if (s > 0) s else 1
    }

    private fun hasDivider(parent: RecyclerView, view: View): Boolean {
        if (needLastDivider) {
            return true
        }
        val count = parent.adapter?.itemCount ?: 0
        return parent.getChildAdapterPosition(view) < count - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(parent, view)) {
            outRect.set(0, 0, 0, 0)
        } else if (orientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, size())
        } else {
            outRect.set(0, 0, size(), 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(parent, child)) {
                continue
            }
            val params = child.layoutParams as RecyclerView.LayoutParams
            if (orientation == VERTICAL_LIST) {
                val top = child.bottom + params.bottomMargin
                divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + size())
            } else {
                val left = child.right + params.rightMargin
                divider.setBounds(left, parent.paddingTop, left + size(), parent.height - parent.paddingBottom)
            }
            divider.draw(c)
        }
    }
}
