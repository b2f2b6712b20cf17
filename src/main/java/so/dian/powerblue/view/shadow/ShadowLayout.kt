/*
 * A FrameLayout that paints a white rounded rectangle with a soft drop shadow behind its children,
 * and adds the shadow radius to its padding so the shadow has room.
 */
package so.dian.powerblue.view.shadow

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 带阴影的卡片容器：在子控件后面画一块带阴影的白色圆角底，并为阴影留出内边距
 */
class ShadowLayout : FrameLayout {

    private val shadowRadius = resources.displayMetrics.density * 6
    private val cornerRadius = resources.displayMetrics.density * 8
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // FrameLayout skips onDraw by default; this turns it back on.
        setWillNotDraw(false)
        // Hardware rendering ignores shadow layers on shapes before API 28, so this view draws in
        // software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        paint.color = Color.WHITE
        paint.setShadowLayer(shadowRadius, 0f, shadowRadius / 3, 0x33000000)
        // At density 2 the shadow radius is 12 px, added to each side's existing padding. The
        // shadow is offset 4 px down and the corners are 16 px.
        val pad = shadowRadius.toInt()
        setPadding(paddingLeft + pad, paddingTop + pad, paddingRight + pad, paddingBottom + pad)
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(shadowRadius, shadowRadius, width - shadowRadius, height - shadowRadius)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        // The card is painted before super.onDraw, so anything the layout draws itself lands on
        // top of it.
        super.onDraw(canvas)
    }
}
