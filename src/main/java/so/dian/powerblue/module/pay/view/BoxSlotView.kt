/*
 * Draws a machine image with eight slot bars and can highlight one slot with a blinking number
 * label under it. init stacks the background, a centred container for the bars, and a
 * bottom-aligned container for the label. All sizes come from design dimensions scaled by k, the
 * ratio of the x241 dimension to the actual width, so the drawing keeps its proportions at any
 * width. onSizeChanged lays out the eight dark bars. startAnim adds a lit bar over one slot plus
 * its label, and it needs the view to have been laid out first.
 */
package so.dian.powerblue.module.pay.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import so.dian.powerblue.R

class BoxSlotView: RelativeLayout {
    /**
     * Holds the slot bars, which are positioned only by left margins.
     */
    private var containerView: FrameLayout? = null
    /**
     * Holds the slot number label, whose left margin is set in startAnim.
     */
    private var textContainerView: FrameLayout? = null
    constructor(context: Context) : super(context){
        init()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        init()
    }

    private fun init(){
        gravity = Gravity.CENTER
        val bgImageView = ImageView(context)
        Glide.with(context).load(R.mipmap.bg_lease_status_machine).into(bgImageView)
        addView(bgImageView,LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        containerView = FrameLayout(context)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        addView(containerView,params)
        containerView?.let {
            it.setId(R.id.slot_box)
        }

        val params2 = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        textContainerView = FrameLayout(context)
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        addView(textContainerView,params2)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // If x241 is 241 px and w is 482, then k is 0.5, so a 16 px x16 becomes a 32 px bar width.
        val k = resources.getDimension(R.dimen.x241) / w
        val itemW = resources.getDimension(R.dimen.x16) / k
        val itemH = resources.getDimension(R.dimen.y63) / k
        val startMargin = resources.getDimension(R.dimen.x25) / k
        // Bar i sits at i times startMargin from the left, for i from 0 to 7.
        for (i in 0..7) {
            val imageView = ImageView(context)
            Glide.with(context).load(R.mipmap.lease_status_machine_black_bar).into(imageView)
            val params = FrameLayout.LayoutParams(itemW.toInt(),itemH.toInt())
            params.leftMargin = (i * startMargin).toInt()
            containerView?.addView(imageView,params)
        }
    }

    /**
     * Non-null while a slot is highlighted; it works as the "already started" flag.
     */
    private var alphaAnimation: AlphaAnimation? = null

    fun startAnim(slot: Int) {
        // Only the first call highlights a slot; later calls do nothing until the view is
        // detached.
        if(alphaAnimation != null){
            return
        }
        // Width must already be known. At width 0 the ratio k becomes Infinity and every scaled
        // size below becomes 0.
        val k = resources.getDimension(R.dimen.x241) / width

        val itemW = resources.getDimension(R.dimen.x16) / k
        val itemH = resources.getDimension(R.dimen.y63) / k
        val startMargin = resources.getDimension(R.dimen.x25) / k


        val iconWidth = resources.getDimension(R.dimen.y10) / k
        val tipWidth = resources.getDimension(R.dimen.y12) / k
        val outMargin = resources.getDimension(R.dimen.x6) / k
        val textSize = resources.getDimension(R.dimen.y8) / k
        val inMargin = resources.getDimension(R.dimen.x3) / k


        val imageView = ImageView(context)
        Glide.with(context).load(R.mipmap.lease_status_machine_bar).into(imageView)
        val params = FrameLayout.LayoutParams(itemW.toInt(),itemH.toInt())
        // The slot is zero-based and uses the same spacing as the dark bars, so the lit bar covers
        // bar number slot.
        params.leftMargin = (slot * startMargin).toInt()
        containerView?.addView(imageView,params)

        alphaAnimation = AlphaAnimation(1.0f,0.0f).apply {
            duration = 1500
            repeatCount = Animation.INFINITE
        }
        val params2 = RelativeLayout.LayoutParams(tipWidth.toInt(),tipWidth.toInt())
        val innerView = RelativeLayout(context)
        params2.addRule(RelativeLayout.CENTER_IN_PARENT)
        val textView = TextView(context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.parseColor("#26C541"))
        // The label shows the slot one-based, so slot 0 reads "1".
        textView.text = "" + (slot + 1).toString()
        innerView.addView(textView,params2)
        innerView.setBackgroundResource(R.drawable.border_979797_r6)
        val params3 = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        params3.addRule(RelativeLayout.CENTER_IN_PARENT)
        textContainerView?.addView(innerView,params3)
        // The container was added with RelativeLayout params, which extend MarginLayoutParams, so
        // the cast holds.
        val lp = textContainerView?.layoutParams as ViewGroup.MarginLayoutParams
        lp?.let {
            // Align the slot number label with the highlighted slot
            lp.leftMargin = (startMargin * (slot + 1) + itemW - outMargin - iconWidth / 2 - inMargin).toInt()
        }

        // Only the number blinks: alpha goes from 1 to 0 every 1.5 s, repeating without end.
        textView.startAnimation(alphaAnimation)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the field lets startAnim run again after the view is reattached.
        alphaAnimation?.let {
            it.cancel()
            alphaAnimation = null
        }
    }
}
