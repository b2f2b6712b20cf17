/*
 * Marquee text view that scrolls its text sideways without needing real focus. It turns on marquee
 * ellipsizing and makes itself focusable.
 */
package so.dian.powerblue.module.pay.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

class AutoHorizontalScrollTextView: TextView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle){
        init()
    }
    private fun init(){
        isClickable = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        isFocusable = true
        setFocusableInTouchMode(true)
    }

    /**
     * Always reporting focus keeps the marquee running even when another view holds focus.
     */
    override fun isFocused(): Boolean {
        return true
    }

}
