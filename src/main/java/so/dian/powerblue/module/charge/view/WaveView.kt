/*
 * Draws two overlapping translucent green sine waves that fill the view from a water line down to
 * the bottom. Setting any of the four public properties redraws at once, so an animator can drive
 * them frame by frame. Nothing is drawn until setShowWave(true). For CIRCLE the canvas is first
 * clipped to the largest centred circle, and save/restore keeps that clip from affecting later
 * drawing.
 */
package so.dian.powerblue.module.charge.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * 水波纹背景：水位、水平位移和振幅由属性动画（WaveHelper）驱动，按 shapeType 画成圆形或方形
 */
class WaveView : View {

    enum class ShapeType { CIRCLE, SQUARE }

    /** 水平位移，0~1 为一个波长 */
    var waveShiftRatio = 0f
        set(value) {
            field = value
            invalidate()
        }

    /** 水位高度占控件高度的比例，0 为底部，1 为顶部 */
    var waterLevelRatio = 0.5f
        set(value) {
            field = value
            invalidate()
        }

    /** 振幅占控件高度的比例 */
    var amplitudeRatio = 0.05f
        set(value) {
            field = value
            invalidate()
        }

    var shapeType = ShapeType.CIRCLE
        set(value) {
            field = value
            invalidate()
        }

    private var showWave = false
    private val frontPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val behindPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clipPath = Path()
    private val wavePath = Path()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        frontPaint.color = 0x6626C541
        behindPaint.color = 0x3326C541
    }

    fun setShowWave(showWave: Boolean) {
        this.showWave = showWave
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A zero size is skipped, since drawWave divides x by the width.
        if (!showWave || width == 0 || height == 0) return
        canvas.save()
        if (shapeType == ShapeType.CIRCLE) {
            clipPath.reset()
            clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW)
            canvas.clipPath(clipPath)
        }
        // The back wave is offset by a quarter wavelength so the two layers never line up exactly.
        drawWave(canvas, behindPaint, waveShiftRatio + 0.25f)
        drawWave(canvas, frontPaint, waveShiftRatio)
        canvas.restore()
    }

    private fun drawWave(canvas: Canvas, paint: Paint, shift: Float) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Y grows downward, so the line sits at h*(1-level). Example: h=200, level 0.5 and
        // amplitude 0.05 give a line at y=100 that swings between 90 and 110.
        val level = h * (1 - waterLevelRatio)
        val amplitude = h * amplitudeRatio
        wavePath.reset()
        // The path starts at the bottom-left, samples the sine every 4 px across the width, then
        // closes through the bottom-right, filling the area under the wave.
        wavePath.moveTo(0f, h)
        var x = 0f
        while (x <= w) {
            // x/w + shift maps one view width to one full period, so moving shift from 0 to 1
            // slides the wave by exactly one wavelength.
            val y = level + amplitude * Math.sin(2 * Math.PI * (x / w + shift)).toFloat()
            wavePath.lineTo(x, y)
            x += 4f
        }
        wavePath.lineTo(w, h)
        wavePath.close()
        canvas.drawPath(wavePath, paint)
    }
}
