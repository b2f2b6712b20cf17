/*
 * Toolbar with a white background that hides the built-in title and shows titles in its own
 * centred TextView, created on the first setCenterTitle call. When the xd_ui_tb_customtitleview
 * attribute is true, setTitle, getTitle, setCenterTitle and hideTitleText leave that view alone so
 * the layout can supply its own title.
 */
package so.dian.framework.view

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import so.dian.framework.R

class XDToolbar : Toolbar {

    private var tv_title: TextView? = null

    private var isCustomTitleView = false

    private var titleTextColor = Color.BLACK

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()

        // Only attributes actually set in XML are visited; a titleTextColor of 0 is replaced by
        // black.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.xd_ui_TWToolbar)
        val indexCount = typedArray.indexCount
        for (i in 0..indexCount - 1) {
            val attr = typedArray.getIndex(i)
            if (attr == R.styleable.xd_ui_TWToolbar_xd_ui_tb_titleTextColor) {
                val color = typedArray.getColor(R.styleable.xd_ui_TWToolbar_xd_ui_tb_titleTextColor, 0)
                if (color != 0)
                    titleTextColor = color
                else
                    titleTextColor = Color.BLACK
            } else if (attr == R.styleable.xd_ui_TWToolbar_xd_ui_tb_customtitleview) {
                isCustomTitleView = typedArray.getBoolean(R.styleable.xd_ui_TWToolbar_xd_ui_tb_customtitleview, false)
            }
        }
        typedArray.recycle()

    }

    private fun init() {
        this.setBackgroundResource(android.R.color.white)
    }


    override fun setTitle(title: CharSequence?) {
        //don't use default toolbar title
        super.setTitle(null)
        if (!isCustomTitleView && !isInEditMode) {
            setCenterTitle(title ?: "")
        }
    }

    override fun getTitle(): CharSequence? {
        // Returns null before any title view exists and an empty string in custom-title mode.
        return if (!isCustomTitleView) tv_title?.text?.toString() else ""
    }

    fun setCenterTitle(title: CharSequence) {
        if (!isCustomTitleView) {
            // The view is built once, single-line with end ellipsis, 18 dp text in the title colour, centred
            // with a right margin from R.dimen.x10; later calls only replace its text.
            if (tv_title == null) {
                tv_title = TextView(context)
                tv_title!!.setSingleLine()
                tv_title!!.ellipsize = TextUtils.TruncateAt.END
                val lp = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.gravity = Gravity.CENTER
                tv_title!!.gravity = Gravity.CENTER
                lp.rightMargin = resources.getDimension(R.dimen.x10).toInt()
                addView(tv_title, lp)
                tv_title!!.setTextColor(titleTextColor)
                tv_title!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            }
            tv_title!!.text = title
        }
    }

    fun hideTitleText() {
        if (!isCustomTitleView) {
            if (tv_title != null)
                // Nothing here makes the view visible again; setCenterTitle only changes its text.
                tv_title!!.visibility = View.GONE
        }
    }
}
