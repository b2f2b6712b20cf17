/*
 * Draws white bubbles rising through the view. initAnim resets the paint and clears the previous
 * round. Each addAnim call then adds one bubble driven by its own endlessly repeating
 * ValueAnimator, so callers choose the bubble count by how often they call it. The animator's
 * update listener stores the current point in its bubble and invalidates. onDraw then scales that
 * point by the view's width and height. stopAnim cancels and drops every animator and bubble, and
 * it also runs when the view is detached.
 */
package so.dian.powerblue.module.charge.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.ArrayList
import java.util.Random

/**
 * 充电中的气泡背景：每个气泡沿一条三阶贝塞尔曲线（BezierEvaluator）从底部飘到顶部，循环往复
 */
class ChargingBackgroundView : View {

    private class Bubble(val radius: Float, val alpha: Int) {
        var point: PointF? = null
    }

    private val bubbles = ArrayList<Bubble>()
    private val animators = ArrayList<ValueAnimator>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var random = Random()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * 准备画笔，清掉上一轮的气泡
     */
    fun initAnim() {
        stopAnim()
        random = Random()
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
    }

    /**
     * 加一个气泡：随机大小、起止点、两个控制点、时长和延迟。点按控件宽高的比例计算，画时再换成像素
     */
    fun addAnim() {
        val density = resources.displayMetrics.density
        // Radius is 3 to 10 dp in pixels and alpha is 40 to 119. For example, nextInt(8)=4 at
        // density 2 gives a 14 px radius.
        val bubble = Bubble((3 + random.nextInt(8)) * density, 40 + random.nextInt(80))
        // Start and end y lie just outside 0..1, so each bubble enters below the bottom edge and
        // leaves above the top.
        val start = PointF(random.nextFloat(), 1.05f)
        val end = PointF(random.nextFloat(), -0.05f)
        // The control points sit at two thirds and one third of the height with random x, so each
        // path drifts sideways while it climbs.
        val evaluator = BezierEvaluator(PointF(random.nextFloat(), 2 / 3f),
                PointF(random.nextFloat(), 1 / 3f))
        val animator = ValueAnimator.ofObject(evaluator, start, end)
        animator.duration = (4000 + random.nextInt(4000)).toLong()
        // A random start delay of up to 4 s staggers the bubbles so they do not all appear at
        // once.
        animator.startDelay = random.nextInt(4000).toLong()
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener {
            bubble.point = it.animatedValue as PointF
            invalidate()
        }
        bubbles.add(bubble)
        animators.add(animator)
        animator.start()
    }

    fun stopAnim() {
        animators.forEach { it.cancel() }
        animators.clear()
        bubbles.clear()
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnim()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (bubble in bubbles) {
            // A bubble whose animator has produced no value yet, for example one still in its
            // start delay, is skipped.
            val p = bubble.point ?: continue
            paint.alpha = bubble.alpha
            canvas.drawCircle(p.x * width, p.y * height, bubble.radius, paint)
        }
    }
}
