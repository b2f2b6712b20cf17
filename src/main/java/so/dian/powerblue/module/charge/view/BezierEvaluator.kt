/*
 * Evaluates a cubic Bézier curve from the animation's start point to its end point, using the two
 * control points given at construction, and returns a new PointF for each frame.
 */
package so.dian.powerblue.module.charge.view

import android.animation.TypeEvaluator
import android.graphics.PointF

/**
 *
 * 给属性动画提供的类，用于返回当前属性移动到的点对象
 */
class BezierEvaluator
/**
 * 接收的参数为两个控制点
 */
(private val pointF1: PointF,
 private val pointF2: PointF) : TypeEvaluator<PointF> {

    /**
     * 由动画内部类进行调整，到了这里重新计算下一个点位置
     */
    override fun evaluate(time: Float, startValue: PointF, endValue: PointF): PointF {
        var t = time
        // With t flipped, the weights are (1-time)³, 3(1-time)²time, 3(1-time)time² and time³; at
        // time 0.5 they are 0.125, 0.375, 0.375 and 0.125.
        t = 1 - t
        //设置点在Path 规则
        val point = PointF()

        point.x = (startValue.x * (t * t * t)
                + 3 * pointF1.x * (t * t * (1 - t))
                + 3 * pointF2.x * (t * (1 - t) * (1 - t))
                + endValue.x * ((1 - t) * (1 - t) * (1 - t)))
        point.y = (startValue.y * (t * t * t)
                + 3 * pointF1.y * (t * t * (1 - t))
                + 3 * pointF2.y * (t * (1 - t) * (1 - t))
                + endValue.y * ((1 - t) * (1 - t) * (1 - t)))
        return point
    }
}
