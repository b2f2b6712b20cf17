/*
 * Reserves space below each row and draws the divider drawable into it, spanning the list's width
 * inside its horizontal padding. Without needLastDivider, the row at the adapter's last position
 * gets neither space nor divider.
 */
package so.dian.framework.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

/** Draws a drawable between the rows of a vertical list (VERTICAL_LIST). */
class DividerItemDecoration @JvmOverloads constructor(context: Context, orientation: Int, dividerRes: Int,
                                                      private val needLastDivider: Boolean = true) : RecyclerView.ItemDecoration() {

    companion object {
        const val VERTICAL_LIST = 1
    }

    private val divider: Drawable = ContextCompat.getDrawable(context, dividerRes)!!

    private fun size(): Int {
        // A drawable with no intrinsic height, such as a plain colour (-1), still gets a 1px line.
        val s = divider.intrinsicHeight
        return if (s > 0) s else 1
    }

    private fun hasDivider(parent: RecyclerView, view: View): Boolean {
        if (needLastDivider) {
            return true
        }
        val count = parent.adapter?.itemCount ?: 0
        // Example: with 5 items, positions 0–3 get a divider and 4 does not. A child being removed
        // reports -1 and keeps its divider.
        return parent.getChildAdapterPosition(view) < count - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(parent, view)) {
            outRect.set(0, 0, 0, 0)
        } else {
            // Only the bottom is offset, by the same height onDraw paints.
            outRect.set(0, 0, 0, size())
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only children currently laid out are visited.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(parent, child)) {
                continue
            }
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Starts below the child's bottom margin, which is where the offset from
            // getItemOffsets lies.
            val top = child.bottom + params.bottomMargin
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + size())
            divider.draw(c)
        }
    }
}
