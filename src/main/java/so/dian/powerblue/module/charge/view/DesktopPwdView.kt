/*
 * Shows a four-character secret in a horizontal row of four boxed TextViews with white, centred
 * text. Both constructors call init, which builds the boxes once and keeps them in textViews.
 * setShowPwd then writes one character into each box, so it depends on init having run first.
 */
package so.dian.powerblue.module.charge.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList
import so.dian.powerblue.R

class DesktopPwdView : LinearLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        orientation = HORIZONTAL
        textViews = ArrayList()
        // Box size comes from dimension resources.
        val params = LinearLayout.LayoutParams(resources.getDimension(R.dimen.x60).toInt(),resources.getDimension(R.dimen.y84).toInt())
        for (i in 0..3) {
            val textView = createNewText()
            if (i != 0) {
                params.leftMargin = resources.getDimension(R.dimen.x10).toInt()
            }
            addView(textView, params)
            textViews?.add(textView)
        }
    }

    private fun createNewText(): TextView {
        val textView = TextView(context)
        textView.setBackgroundResource(R.drawable.bg_26c541_r7_btn)
        textView.setTextColor(Color.WHITE)
        textView.gravity = Gravity.CENTER
        // The size is given in raw pixels because getDimension already returns pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.y60))
        return textView
    }

    fun setShowPwd(secret: String) {
        // A secret that is empty or not exactly four characters is ignored and the old text stays;
        // for example, "12345" changes nothing.
        if (!TextUtils.isEmpty(secret) && secret.length == 4) {
            for (i in 0..3) {
                val textView = textViews?.get(i) ?: throw NullPointerException()
                // Appending an empty string turns the Char into a String.
                textView.text = secret[i] + ""
            }
        }
    }

    /**
     * Filled by init with exactly four views, in display order.
     */
    private var textViews: MutableList<TextView>? = null
}
