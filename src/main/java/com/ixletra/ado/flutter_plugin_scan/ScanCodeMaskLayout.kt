/*
 * Draws a translucent mask over the camera area with a clear window cut around the one child
 * marked as the scan region. It decorates that window's four corners, plots points added through
 * addPoint, and can sweep a scan-line drawable down the window. onViewAdded and onViewRemoved
 * track which child is the scan region. onDraw reads that child's bounds on every frame. The scan
 * line is driven by a Scroller polled in computeScroll, which re-invalidates each frame and
 * restarts the sweep when it ends. clipRectF exposes the window as fractions of this layout's
 * size.
 */
package com.ixletra.ado.flutter_plugin_scan

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Scroller

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 二维码扫描的遮罩
 *
 */
class ScanCodeMaskLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * setWillNotDraw(false) is needed because a ViewGroup otherwise skips onDraw. The hardware
     * layer gives the view its own offscreen buffer, so the CLEAR-mode rectangle erases only the
     * mask pixels instead of punching through to the window.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Null until a scan-region child exists. In landscape it is the child's bounds divided by the
     * layout size. In portrait the axes are swapped a quarter turn: with a layout of 1000x2000 and
     * a child at left 200, top 500, right 800, bottom 1100, the result is left 0.25, top 0.2,
     * right 0.55, bottom 0.8.
     */
    val clipRectF: RectF?
        get() {
            val scanRectView = mScanRectView
            if (scanRectView != null) {
                val width = width.toFloat()
                val height = height.toFloat()
                val rectF = RectF()
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rectF.left = scanRectView.left / width
                    rectF.top = scanRectView.top / height
                    rectF.right = scanRectView.right / width
                    rectF.bottom = scanRectView.bottom / height
                } else {
                    rectF.left = scanRectView.top / height
                    rectF.top = (width - scanRectView.right) / width
                    rectF.right = scanRectView.bottom / height
                    rectF.bottom = (width - scanRectView.left) / width
                }
                return rectF
            } else {
                return null
            }
        }

    /**
     * 扫码框周角装饰的边长，单位:px
     *
     */
    private val mDecorationSize: Float

    /**
     * Stroke paint for the corner marks, 4dp wide.
     */
    private val mDecorationPaint: Paint

    /**
     * drawPoint uses the stroke width as the dot size, so each point is eight times the corner
     * stroke width.
     */
    private val mPointPaint: Paint

    /**
     * Draws with CLEAR mode, so its colour does not matter; it turns the scan window transparent.
     */
    private val mMaskPaint: Paint

    /**
     * layer color
     *
     */
    var mLayerColor: Int = Color.WHITE

    /**
     * 用于清除扫码框区域内的遮罩
     *
     */
    private val clearXFerMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    /**
     * 动画移动距离的百分比
     *
     */
    private var mScrollPercent = 0f

    /**
     * 扫码线的高度
     *
     */
    private var mScanLineHeight: Int

    /**
     * 扫码线的drawable
     *
     */
    private var mScanLineDrawable: Drawable? = null

    /**
     * 扫码临时所持有的Path，用于绘制扫码框周角装饰
     *
     */
    private val mCornerDecorationPath: Path = Path()

    /**
     * 扫码线的动画，由该动画驱动[mScrollPercent]
     *
     */
    private val mScanLineDrawableScroller = Scroller(getContext(), LinearInterpolator())

    /**
     * 扫码线是否显示
     *
     */
    var isScanLineVisible: Boolean = false
        set(visible) {
            // Setting the same value again does nothing, so it does not restart a sweep in
            // progress.
            if (field == visible) {
                return
            }

            field = visible
            if (visible) {
                startScroll()
            } else {
                // Resets the offset so the next start begins at the window's top; computeScroll
                // stops invalidating once this flag is false.
                mScrollPercent = 0.0F
                invalidate()
            }
        }

    /**
     * Only one child may hold this role; it is set and cleared by onViewAdded and onViewRemoved.
     */
    private var mScanRectView: View? = null

    /**
     * Each entry is the drawing x, the drawing y, and the index at which it was added.
     */
    private val mQRCodePoints = mutableListOf<Triple<Float, Float, Int>>()

    init {
        mDecorationPaint = Paint().apply {
            color = resources.getColor(R.color.green)
            style = Paint.Style.STROKE
            strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4F, resources.displayMetrics
            )
        }

        // 扫码点的颜色
        mPointPaint = Paint().apply {
            color = resources.getColor(R.color.green)
            style = Paint.Style.FILL
            strokeWidth = mDecorationPaint.strokeWidth * 8
            textSize = 24.0f
        }

        // layer color
        mLayerColor = resources.getColor(R.color.mask)
        mMaskPaint = Paint().apply {
            color = 0
            xfermode = clearXFerMode
        }

        mDecorationSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16F, resources.displayMetrics
        )

        // Default line height, used unless the scanLineHeight attribute is positive or the
        // drawable reports a positive intrinsic height.
        mScanLineHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2F, resources.displayMetrics
        ).toInt()

        if (attrs != null) {
            // 读取自定义属性值
            val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScanCodeMaskLayout
            )
            mScanLineDrawable = typedArray.getDrawable(
                R.styleable.ScanCodeMaskLayout_scanLineDrawable
            )
            var scanLineHeight = typedArray.getDimensionPixelSize(
                R.styleable.ScanCodeMaskLayout_scanLineHeight, -1
            )
            if (scanLineHeight > 0) {
                mScanLineHeight = scanLineHeight
            } else if (mScanLineDrawable != null) {
                val drawableHeight = mScanLineDrawable!!.intrinsicHeight
                if (drawableHeight > 0) {
                    mScanLineHeight = drawableHeight
                }
            }

            typedArray.recycle()
        }
    }

    /**
     * 开启动画
     *
     */
    private fun startScroll() {
        mScrollPercent = 0.0F
        // Scrolls y from 0 to 1000 over 1800 ms, so currY/1000 in computeScroll gives a fraction
        // from 0 to 1.
        mScanLineDrawableScroller.startScroll(0, 0, 0, 1000, 1800)
        invalidate()
    }

    override fun onViewAdded(view: View) {
        super.onViewAdded(view)
        // Skipping the current scan child lets the same view be added again without tripping the
        // single-region check.
        if (view == mScanRectView) {
            return
        }
        // The cast relies on checkLayoutParams and generateLayoutParams converting every child's
        // params to this class's LayoutParams.
        val lp = view.layoutParams as LayoutParams
        if (lp.isScanRectView) {
            if (mScanRectView != null) {
                throw IllegalStateException("只能有一个子View的isScanRectView的值为true")
            }
            mScanRectView = view
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return LayoutParams(p)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    override fun onViewRemoved(view: View) {
        super.onViewRemoved(view)
        if (view == mScanRectView) {
            mScanRectView = null
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val scanRectView = mScanRectView
        if (scanRectView != null) {
            val left = scanRectView.left.toFloat()
            val right = scanRectView.right.toFloat()
            val top = scanRectView.top.toFloat()
            val bottom = scanRectView.bottom.toFloat()
            val measuredWidth = scanRectView.width
            val measuredHeight = scanRectView.height
            val path = mCornerDecorationPath
            val decorationSide = mDecorationSize
            // draw layer color
            canvas.drawColor(mLayerColor)
            canvas.drawRect(left, top, right, bottom, mMaskPaint)

            // 绘制扫码框周角的装饰
            path.reset()
            // Each corner is an L-shaped path, with both arms mDecorationSize long, meeting at the
            // window's corner.
            path.moveTo(left, top + decorationSide)
            path.lineTo(left, top)
            path.lineTo(left + decorationSide, top)
            canvas.drawPath(path, mDecorationPaint)

            path.reset()
            path.moveTo(right - decorationSide, top)
            path.lineTo(right, top)
            path.lineTo(right, top + decorationSide)
            canvas.drawPath(path, mDecorationPaint)

            path.reset()
            path.moveTo(right, bottom - decorationSide)
            path.lineTo(right, bottom)
            path.lineTo(right - decorationSide, bottom)
            canvas.drawPath(path, mDecorationPaint)

            path.reset()
            path.moveTo(left + decorationSide, bottom)
            path.lineTo(left, bottom)
            path.lineTo(left, bottom - decorationSide)
            canvas.drawPath(path, mDecorationPaint)


            val qrCodePoints = mQRCodePoints
            qrCodePoints.forEach {
                canvas.drawPoint(it.first, it.second, mPointPaint)
            }

            // 绘制扫码线的drawable
            if (isScanLineVisible) {
                val drawable = mScanLineDrawable;
                if (drawable != null) {
                    // p is the line's distance below the window top, in px. The drawable is drawn
                    // in local coordinates ending at scanLineHeight and shifted so its bottom
                    // lands on top + p. While p is smaller than the line height, drawableTop trims
                    // the part that would stick out above the window. For example, with a 6 px
                    // line and p = 2, the bounds span 4 to 6 and are translated by top - 4, so
                    // only 2 px show.
                    val p = mScrollPercent * measuredHeight
                    val scanLineHeight = mScanLineHeight
                    val drawableTop = if (p >= scanLineHeight) 0 else (scanLineHeight - p).toInt()
                    drawable.setBounds(0, drawableTop, measuredWidth, scanLineHeight)
                    canvas.translate(left, top - scanLineHeight + p)
                    drawable.draw(canvas)
                    // Undoes the translation so the canvas returns to its original origin.
                    canvas.translate(-left, -(top - scanLineHeight + p))
                }
            }
        }
    }

    /**
     * Uses this layout's own left, top and right edges within its parent, not the scan child's. In
     * portrait, the input's x and y axes are swapped: y is measured leftward from the right edge
     * and x downward from the top.
     */
    fun addPoint(x: Float, y: Float) {
        val index = mQRCodePoints.size
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mQRCodePoints.add(
                Triple(left + x, top + y, index)
            )
        } else {
            mQRCodePoints.add(
                Triple(right - y, top + x, index)
            )
        }
        invalidate()
    }

    fun clearPoints() {
        mQRCodePoints.clear()
        invalidate()
    }

    /**
     * Called during drawing; while the line is visible, each frame updates the fraction and
     * invalidates again, and a finished sweep immediately restarts from the top.
     */
    override fun computeScroll() {
        if (!isScanLineVisible) {
            return
        }

        if (mScanLineDrawableScroller.computeScrollOffset()) {
            mScrollPercent = mScanLineDrawableScroller.currY.toFloat() / 1000
            invalidate()
        } else {
            startScroll()
        }
    }

    class LayoutParams : ConstraintLayout.LayoutParams  {
        /**
         * 当前的子View是否为扫码区域
         *
         */
        var isScanRectView: Boolean = false

        constructor(source: ConstraintLayout.LayoutParams) : super(source)

        constructor(source: ViewGroup.LayoutParams) : super(source)

        /**
         * Reads isScanRectView from XML; the other constructors leave it false.
         */
        constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {
            val typedArray = c.obtainStyledAttributes(
                attrs, R.styleable.ScanCodeMaskLayout_Layout
            )
            isScanRectView = typedArray.getBoolean(
                R.styleable.ScanCodeMaskLayout_Layout_isScanRectView, false
            )
            typedArray.recycle()
        }

        constructor(width: Int, height: Int) : super(width, height)
    }
}
