/*
 * Shows a map tag and positions it from the screen size read once at construction. init stores the
 * display size in point, inflates view_map_tag into this FrameLayout and fills the info text.
 * toggleView switches between the no-device panel and the tag image, then has setLayoutParam
 * recompute the margins for the size that goes with that state.
 */
package so.dian.powerblue.module.home.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import so.dian.common.utils.ConvertUtils
import so.dian.powerblue.R

class MapTagView : FrameLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    var point: Point? = null

    private fun init() {
        point = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getSize fills point with the display size in pixels, so point is non-null by the time
        // setLayoutParam dereferences it.
        wm.defaultDisplay.getSize(point)

        LayoutInflater.from(context).inflate(R.layout.view_map_tag, this)
        initView(this)
    }

    private fun initView(rootView: View) {
        val tvTagInfo = rootView.findViewById<TextView>(R.id.tvTagInfo)
        tvTagInfo.text = "附近无可充电设备"
    }

    public fun toggleView(noDevice: Boolean) {
        if (noDevice) {
            findViewById<View>(R.id.vNoDevice).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivTag).visibility = View.GONE
            setLayoutParam(1)
        } else {
            findViewById<View>(R.id.vNoDevice).visibility = View.GONE
            findViewById<ImageView>(R.id.ivTag).visibility = View.VISIBLE
            setLayoutParam(0)
        }
    }


    // Centers the tag horizontally on the screen and places its bottom at the vertical middle
    private fun setLayoutParam(type: Int) {
        // A type other than 0 or 1 leaves width and height at 0, so the view's top-left corner
        // lands on the screen center.
        var width = 0
        var height = 0
        if (type == 0) {
            width = ConvertUtils.dip2px(context, 18)
            height = ConvertUtils.dip2px(context, 34)
        } else if (type == 1) {
            width = ConvertUtils.dip2px(context, 191)
            height = ConvertUtils.dip2px(context, 77)
        }

        // This cast needs margin-based layout params from the parent, so toggleView is usable only
        // after the view has been added to a parent.
        val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
        // Example: with a 1080x1920 screen and type 0 at density 3, width is 54 and height is 102,
        // giving a left margin of (1080-54)/2 = 513 and a top margin of 960-102 = 858.
        var margin = (point!!.x - width) / 2
        layoutParams.leftMargin = margin
        layoutParams.topMargin = point!!.y / 2 - height
        this.layoutParams = layoutParams
    }
}
