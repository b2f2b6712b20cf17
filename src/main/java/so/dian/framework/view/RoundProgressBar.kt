/*
 * Draws a circular progress indicator: a full ring in one color, then an arc or pie wedge in
 * another whose sweep follows progress out of max, with an optional centred percentage. Progress
 * arrives either through the synchronized progress setter, which clamps, redraws and notifies the
 * listener, or through setProgressDelayed, which queues values that a background thread started in
 * init replays one every 30 milliseconds. That thread loops while isRunning is true; reaching max
 * or leaving the window clears it and ends the loop.
 */
package so.dian.framework.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.View

import so.dian.framework.R

class RoundProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    /**
     * 画笔对象
     */
    private val paint: Paint

    /**
     * 圆环的颜色
     */
    var cricleColor: Int = 0

    /**
     * 圆环进度的颜色
     */
    var cricleProgressColor: Int = 0

    /**
     * 中间进度百分比的字符串的颜色
     */
    var textColor: Int = 0

    /**
     * 中间进度百分比的字符串的字体大小
     */
    var textSize: Float = 0.toFloat()

    /**
     * 圆环的宽度
     */
    var roundWidth: Float = 0.toFloat()

    /**
     * 最大进度
     */
    @get:Synchronized
    @set:Synchronized
    var max: Int = 0
        set(max) {
            // Negative max is rejected; the constructor also goes through this setter, so a
            // negative rpbMax attribute throws during inflation.
            if (max < 0) {
                throw IllegalArgumentException("max not less than 0")
            }
            field = max
        }

    /**
     * 当前进度
     */
    @get:Synchronized
    @set:Synchronized
    var progress: Int = 0
        set(progress) {
            var progress = progress
            // Negative progress throws and values above max are clamped, so with max 100 a call
            // with 150 stores 100, schedules a redraw with postInvalidate (usable from any
            // thread), stops the worker loop and reports onUpdate(100, 100).
            if (progress < 0) {
                throw IllegalArgumentException("progress not less than 0")
            }
            if (progress > max) {
                progress = max
            }
            if (progress <= max) {
                field = progress
                postInvalidate()
            }

            if (progress == max) {
                this.isRunning = false
            }
            // The listener gets the clamped value on every assignment, on whichever thread made
            // it.
            if (this.progressUpdatedListener != null) {
                this.progressUpdatedListener!!.onUpdate(progress, max)
            }
        }

    /**
     * 进度的风格，实心或者空心
     */
    private val style: Int

    /**
     * 进度更新回调
     */
    var progressUpdatedListener: OnProgressUpadtedListener? = null

    /**
     * 是否显示中间的进度
     */
    private val textIsDisplayable: Boolean

    var isRunning = true

    private val rectF: RectF

    //延时刷新的进度队列
    private val listProgress: MutableList<Int> = java.util.Collections.synchronizedList(ArrayList<Int>())
    /**
     * Last value queued by setProgressDelayed; a call repeating it is dropped, so consecutive
     * duplicates never enter the queue, though a value can return after a different one.
     */
    var lastAddProgress: Int = 0

    /**
     * 延时设置进度：将进度加入队列，由后台线程每隔30毫秒取出一个并刷新
     */
    @Synchronized
    fun setProgressDelayed(progress: Int) {
        var progress = progress
        if (progress < 0) {
            throw IllegalArgumentException("progress not less than 0")
        }
        if (progress > max) {
            progress = max
        }
        if (lastAddProgress == progress) {
            return
        }
        if (progress <= max) {
            listProgress.add(progress)
            lastAddProgress = progress
        }
    }

    init {
        paint = Paint()
        rectF = RectF()

        val mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar)
        //获取自定义属性和默认值
        cricleColor = mTypedArray.getColor(R.styleable.RoundProgressBar_rpbRoundColor, -0x10000)
        cricleProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_rpbRoundProgressColor, -0xff0100)
        textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_rpbTextColor, -0xff0100)
        textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_rpbTextSize, 15f)
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_rpbRoundWidth, 5f)
        max = mTypedArray.getInteger(R.styleable.RoundProgressBar_rpbMax, 100)
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_rpbTextIsDisplayable, true)
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_rpbStyle, 0)

        mTypedArray.recycle()

        // Started once per instance: every 30 ms it takes the oldest queued value and assigns it
        // through the progress setter, so queued values are drawn and reported in the order they
        // were added.
        object : Thread() {
            override fun run() {
                while (isRunning) {
                    try {
                        Thread.sleep(30)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    if (listProgress.size > 0) {
                        val p = listProgress.removeAt(0)
                        Log.e("PickPhoto", "bbbb:$p : ")
                        progress = p
                    }
                }
            }
        }.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.isRunning = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        /*
		 * 画最外层的大圆环
		 */
        val centre = width / 2 //获取圆心的x坐标
        // The radius is pulled in by half the stroke so the ring stays inside the view: width 100
        // and roundWidth 10 give centre 50 and radius 45. Both centre coordinates come from width,
        // so the ring is centred only in a square view.
        val radius = (centre - roundWidth / 2).toInt() //圆环的半径
        paint.color = cricleColor //设置圆环的颜色
        paint.style = Paint.Style.STROKE //设置空心
        paint.strokeWidth = roundWidth //设置圆环的宽度
        paint.isAntiAlias = true  //消除锯齿
        canvas.drawCircle(centre.toFloat(), centre.toFloat(), radius.toFloat(), paint) //画出圆环

        /*
		 * 画进度百分比
		 */
        if (textIsDisplayable) {
            paint.strokeWidth = 0f
            paint.color = textColor
            paint.textSize = textSize
            paint.typeface = Typeface.DEFAULT//字体样式
            // Example: progress 37 of max 200 gives 37 / 200 * 100 = 18.5, truncated to 18 and
            // drawn as "18%".
            val percent = (progress.toFloat() / max.toFloat() * 100).toInt()  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
            val textWidth = paint.measureText(percent.toString() + "%")   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

            // The text is drawn only in STROKE style and not at 0%; its baseline sits half the
            // text size below the centre to roughly centre it vertically.
            if (percent != 0 && style == STROKE) {
                canvas.drawText(percent.toString() + "%", centre - textWidth / 2, centre + textSize / 2, paint) //画出进度百分比
            }
        }

        /*
		 * 画圆弧 ，画圆环的进度
		 */

        paint.strokeWidth = roundWidth //设置圆环的宽度
        paint.color = cricleProgressColor  //设置进度的颜色
        rectF.set((centre - radius).toFloat(), (centre - radius).toFloat(), (centre + radius).toFloat(), (centre + radius).toFloat())

        // The arc starts at 0 degrees (three o'clock) and sweeps clockwise; integer math
        // truncates, so 37 of 200 sweeps 360 * 37 / 200 = 66 degrees. STROKE draws an open arc,
        // FILL a wedge joined to the centre, skipped at zero progress.
        when (style) {
            STROKE -> {
                paint.style = Paint.Style.STROKE
                canvas.drawArc(rectF, 0f, (360 * progress / max).toFloat(), false, paint)  //根据进度画圆弧
            }
            FILL -> {
                paint.style = Paint.Style.FILL_AND_STROKE
                if (progress != 0) {
                    canvas.drawArc(rectF, 0f, (360 * progress / max).toFloat(), true, paint)  //根据进度画圆弧
                }
            }
        }

    }

    interface OnProgressUpadtedListener {
        fun onUpdate(progress: Int, max: Int)
    }

    companion object {
        /**
         * 画图用的，进度条风格 空心
         */
        val STROKE = 0

        /**
         * 画图用的，进度条风格 实心
         */
        val FILL = 1
    }

}
