/*
 * Draws a circular progress ring: onMeasure works out the ring's centre and radius from the
 * measured size, and onDraw uses them to paint a faint full ring, a solid arc running clockwise
 * from the top, and a dot at the arc's end. updatePercent stores a new percent and asks for a
 * redraw only when the value changes.
 */
package so.dian.powerblue.module.charge.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.jvm.JvmOverloads
import kotlin.math.cos
import kotlin.math.sin
import so.dian.common.utils.ConvertUtils

class CirclePercentView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    // Stroke width in pixels for both the background ring and the solid arc.
    private val mStripeWidth: Int = ConvertUtils.dip2px(context, 5)

    // Radius in pixels of the dot drawn at the arc's end.
    private val mStartRadius: Int = ConvertUtils.dip2px(context, 6)

    /**
     * 当前百分比
     */
    private var mCurPercent = 0

    // Centre of the view, set in onMeasure; onDraw reads it, so the view must be measured before
    // it is drawn.
    private var x: Int = 0
    private var y: Int = 0
    private var mRadius: Int = 0
    private val mStartColor = 0xff3dcf55.toInt()
    private val mSelectColor = 0xff3dcf55.toInt()
    private val mDefaultColor = 0x1a3dcf55

    internal var mPaint: Paint = Paint()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth
        val height = measuredHeight
        // Inset by whichever is larger, the dot radius or half the stroke width, so neither the
        // dot nor the stroke is drawn past the view's edge.
        if (mStartRadius * 2 > mStripeWidth) {
            mRadius = Math.min(width, height) / 2 - mStartRadius
        } else {
            mRadius = Math.min(width, height) / 2 - mStripeWidth / 2
        }
        x = width / 2
        y = height / 2
    }

    override fun onDraw(canvas: Canvas) {
        val startAngle = -90f
        // The solid arc shrinks as the percent grows: a percent of 25 gives (100 - 25) * 3.6 = 270
        // degrees, and 100 gives 0.
        val curAngle = (100 - mCurPercent) * 3.6f
        mPaint.isAntiAlias = true
        mPaint.color = mDefaultColor
        mPaint.strokeWidth = mStripeWidth.toFloat()
        mPaint.style = Paint.Style.STROKE
        val rectF = RectF((x - mRadius).toFloat(), (y - mRadius).toFloat(), (x + mRadius).toFloat(), (y + mRadius).toFloat())
        // Background ring: a full circle in the translucent colour.
        canvas.drawArc(rectF, -90f, 360f, false, mPaint)
        mPaint.color = mSelectColor
        canvas.drawArc(rectF, startAngle, curAngle, false, mPaint)
        // Only a percent of 100 or more gives an angle below 1 degree, so in that case the dot is
        // skipped.
        if (curAngle < 1) {
            return
        }
        // 圆点位于弧线末端，角度从正上方顺时针计算
        val sx = x + (mRadius * sin(curAngle * Math.PI / 180)).toFloat()
        // For example, at 270 degrees sin is -1 and cos is 0, so the dot sits at (x - radius, y)
        // on the left edge.
        val sy = y - (mRadius * cos(curAngle * Math.PI / 180)).toFloat()
        mPaint.color = mStartColor
        mPaint.style = Paint.Style.FILL
        canvas.drawCircle(sx, sy, mStartRadius.toFloat(), mPaint)
    }

    fun updatePercent(percent: Int) {
        // An unchanged value skips invalidate, so no redraw is requested.
        if (mCurPercent != percent) {
            mCurPercent = percent
            invalidate()
        }
    }
}
