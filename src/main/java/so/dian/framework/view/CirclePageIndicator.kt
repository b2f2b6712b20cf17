/*
 * Draws one dot per page of the attached ViewPager's adapter, with the dot at currentItem white
 * and the rest gray. It does not listen to the pager, so setCurrentItem must be called on page
 * changes for the fill to move.
 */
package so.dian.framework.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/** A row of dots under a ViewPager, the current page's dot filled. */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private var viewPager: ViewPager? = null
    private var currentItem = 0
    /**
     * The radius is 4 dp. Each dot is 2r wide with a 2r gap, so centers lie 4r apart.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; style = Paint.Style.FILL }

    fun setViewPager(view: ViewPager) {
        viewPager = view
        currentItem = view.currentItem
        invalidate()
    }

    fun setCurrentItem(item: Int) {
        currentItem = item
        invalidate()
    }

    fun getCount(): Int {
        return viewPager?.adapter?.count ?: 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = getCount()
        // With 4 pages and density 2 (r = 8 px), the width is 4·16 + 3·16 = 112 px plus padding.
        // With no pages, the gap term is clamped to 0.
        val width = (paddingLeft + paddingRight + count * radius * 2 + (count - 1).coerceAtLeast(0) * radius * 2).toInt()
        val height = (paddingTop + paddingBottom + radius * 2 + 1).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = getCount()
        if (count == 0) {
            return
        }
        val total = count * radius * 2 + (count - 1) * radius * 2
        // Centers the row in the full view width: the first center is half the spare width plus r.
        var cx = (width - total) / 2 + radius
        val cy = height / 2f
        for (i in 0 until count) {
            canvas.drawCircle(cx, cy, radius, if (i == currentItem) fillPaint else strokePaint)
            cx += radius * 4
        }
    }
}
