/*
 * Shows a list of tips one at a time, sliding each new line in vertically as the old one slides
 * out. The TextSwitcher asks makeView for its text views. Each one gets a Rotate3dAnimation, which
 * here only translates along y. showTips sets the first tip and starts a Timer that ticks every
 * two seconds off the main thread. Each tick posts to the view's handler, so the index change,
 * next() and setText all run on the main thread. Detaching cancels the timer and drops any posted
 * ticks.
 */
package so.dian.powerblue.module.pay.view

import android.content.Context
import android.graphics.Camera
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import java.util.Timer
import java.util.TimerTask
import so.dian.powerblue.R

class AutoVerticalScrollTextView @JvmOverloads constructor(private val mContext: Context, attrs: AttributeSet? = null)
    : TextSwitcher(mContext, attrs), ViewSwitcher.ViewFactory {
    private var mInUp: Rotate3dAnimation? = null
    private var mOutUp: Rotate3dAnimation? = null
    /**
     * One Timer per view; onDetachedFromWindow cancels it.
     */
    private val timer = Timer()
    /**
     * Tick counter used to pick the tip. It is reset by showTips and only changed inside
     * main-thread posts.
     */
    private var num = 0
    init {
        init()
    }

    private fun init() {
        // The factory must be set before any setText, because TextSwitcher builds its child text
        // views from makeView.
        setFactory(this)
        mInUp = createAnim(true, true)
        mOutUp = createAnim(false, true)
        inAnimation = mInUp
        outAnimation = mOutUp
    }

    private fun createAnim(turnIn: Boolean, turnUp: Boolean): Rotate3dAnimation {
        val anim = Rotate3dAnimation(turnIn, turnUp)
        anim.duration = 1200
        anim.fillAfter = false
        anim.interpolator = AccelerateInterpolator()
        return anim
    }

    override fun makeView(): View {
        val textView = TextView(mContext)
        textView.gravity = Gravity.CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,resources.getDimension(R.dimen.y14))
        textView.setSingleLine(true)
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.setTextColor(Color.parseColor("#BDBDBD"))
        return textView
    }

    /**
     * Restores the upward in/out pair if either animation was swapped, so the next setText always
     * slides the same way.
     */
    operator fun next() {
        if (inAnimation !== mInUp) {
            inAnimation = mInUp
        }
        if (outAnimation !== mOutUp) {
            outAnimation = mOutUp
        }
    }

    /**
     * A null or empty list leaves the current text and starts no timer.
     */
    fun showTips(tips : List<String>?){
        if(tips == null || tips.size == 0){
            return
        }
        num = 0

        setText(tips[0])
        // With a zero delay the first tick fires at once. So tips[1] replaces tips[0] almost
        // immediately, and later ticks come every 2000 ms.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // A view out of its window (not yet attached, or detaching as the tick runs) has no handler.
                handler?.post {
                    num ++
                    next() //在主线程中更新UI
                    // The modulo cycles the list. With three tips, ticks show indices 1, 2, 0, 1
                    // and so on.
                    setText(tips[num % tips.size])
                }
            }
        },0,2000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        timer.cancel()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Slides a child vertically by one full switcher height; mTurnUp picks the sign and mTurnIn
     * picks incoming or outgoing.
     */
    inner class Rotate3dAnimation(private val mTurnIn: Boolean, private val mTurnUp: Boolean) : Animation() {
        private var mCenterX: Float = 0.toFloat()
        private var mCenterY: Float = 0.toFloat()
        private var mCamera: Camera? = null
        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            mCamera = Camera()
            // Scroll distance follows the switcher's own size
            mCenterY = this@AutoVerticalScrollTextView.height.toFloat()
            mCenterX = this@AutoVerticalScrollTextView.width.toFloat()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val centerX = mCenterX
            val centerY = mCenterY
            val camera = mCamera
            // Because both offsets use the same sign and magnitude, the incoming and outgoing
            // views stay exactly one height apart.
            val direction = if (mTurnUp) 1.0f else -1.0f
            val matrix = t.matrix
            camera!!.save()
            if (mTurnIn) {
                // Incoming view: with a height of 40, the offset goes from -40 at time 0 to -20 at
                // 0.5 and to 0 at the end.
                camera.translate(0.0f, direction * mCenterY * (interpolatedTime - 1.0f), 0.0f)
            } else {
                // Outgoing view: with a height of 40, the offset goes from 0 to 20 at 0.5 and to
                // 40 at the end.
                camera.translate(0.0f, direction * mCenterY * interpolatedTime, 0.0f)
            }
            camera.getMatrix(matrix)
            camera.restore()
            // The pre/post pair applies the camera matrix around the point (mCenterX, mCenterY),
            // that is, the switcher's width and height.
            matrix.preTranslate(-centerX, -centerY)
            matrix.postTranslate(centerX, centerY)
        }
    }
}
