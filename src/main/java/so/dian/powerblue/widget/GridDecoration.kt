/*
 * Spaces out a grid list and can paint the gaps. The constructor runs a configuration block on
 * Options and rejects a non-positive span count or size. getItemOffsets then reserves
 * decorationSize pixels above first-row items, below every row except the last, and to the right
 * of every column except the last. onDraw fills those same strips with the drawable, using the
 * same three position checks, so the offsets and the painting line up.
 */
package so.dian.powerblue.widget

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * GridLayoutManager专用分割线
 */
class GridDecoration(block: Options.() -> Unit) : RecyclerView.ItemDecoration() {

    private val options = Options()

    init {
        options.block()
        // Zero is rejected here because spanCount is used as a divisor in the checks below.
        if (options.spanCount <= 0 || options.decorationSize <= 0) {
            throw IllegalArgumentException("spanCount和decorationSize不能小于0")
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val itemPosition = parent.getChildAdapterPosition(view)
        val itemCount = state.itemCount
        if (needDrawTop(itemPosition))
            outRect.top = options.decorationSize
        if (needDrawBottom(itemPosition, itemCount))
            outRect.bottom = options.decorationSize
        if (needDrawRight(itemPosition))
            outRect.right = options.decorationSize
    }

    private fun needDrawTop(itemPosition: Int): Boolean {
        return itemPosition < options.spanCount && options.drawTop
    }

    private fun needDrawBottom(itemPosition: Int, itemCount: Int): Boolean {
        // Every row except the last gets a bottom gap; the last row gets one only when drawBottom
        // is set.
        return !isItemLastRow(itemPosition, itemCount) || options.drawBottom
    }

    private fun needDrawRight(itemPosition: Int): Boolean {
        // The last column gets no right gap: with spanCount 3, position 2 gives 3 % 3 == 0, while
        // positions 0 and 1 get a gap.
        return (itemPosition + 1) % options.spanCount != 0
    }

    /**
     * The last row starts at itemCount minus the remainder, or minus a full span when there is no
     * remainder. With 3 columns, 7 items give positions 6 and up, and 6 items give positions 3 and
     * up.
     */
    private fun isItemLastRow(itemPosition: Int, itemCount: Int): Boolean {
        return if (itemCount % options.spanCount == 0) {
            itemPosition >= itemCount - options.spanCount
        } else {
            itemPosition >= itemCount - itemCount % options.spanCount
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        // The drawable is resolved from drawableId on the first draw and cached in options, so
        // later draws reuse it. With neither set nothing is painted, but the offsets still apply.
        if (options.drawable == null && options.drawableId != 0) {
            options.drawable = parent.resources.getDrawable(options.drawableId)
        }
        val drawable = options.drawable
        if (drawable != null) {
            val itemCount = state.itemCount
            for (i in 0 until parent.childCount) {
                val itemView = parent.getChildAt(i)
                // 按adapter位置判断，与getItemOffsets保持一致
                val itemPosition = parent.getChildAdapterPosition(itemView)
                if (needDrawTop(itemPosition)) {
                    // Each strip sits just outside the child's bounds, inside the space
                    // getItemOffsets reserved.
                    drawable.setBounds(
                        itemView.left,
                        itemView.top - options.decorationSize,
                        itemView.right,
                        itemView.top
                    )
                    drawable.draw(canvas)
                }
                if (needDrawBottom(itemPosition, itemCount)) {
                    drawable.setBounds(
                        itemView.left,
                        itemView.bottom,
                        itemView.right,
                        itemView.bottom + options.decorationSize
                    )
                    drawable.draw(canvas)
                }
                if (needDrawRight(itemPosition)) {
                    drawable.setBounds(
                        itemView.right,
                        itemView.top,
                        itemView.right + options.decorationSize,
                        itemView.bottom
                    )
                    drawable.draw(canvas)
                }
            }
        }
    }

    class Options {
        var decorationSize = 1

        var drawable: Drawable? = null
        var drawableId = 0
        var drawTop = true
        var drawBottom = true
        var spanCount = 2
    }

}
