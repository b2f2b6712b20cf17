/*
 * An EditText that shows a clear icon as its right compound drawable while it has focus and text,
 * and empties itself when that icon is tapped. The focus listener and the text watcher set up in
 * init both decide whether the icon shows. The touch handler clears the text, which runs the
 * watcher again, so the icon is hidden and the listener receives an empty string.
 */
package so.dian.powerblue.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent

import so.dian.powerblue.R

/**
 * 带清除按钮的输入框：有内容且获得焦点时在右侧显示清除按钮，点击清空内容；内容变化时回调监听器
 */
class ClearEditText : AppCompatEditText {

    private var clearDrawable: Drawable? = null
    private var onCleartTextChangeListener: OnCleartTextChangeListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        clearDrawable = ContextCompat.getDrawable(context, R.mipmap.home_ic_clear)
        // setCompoundDrawables draws nothing for a drawable that has no bounds, so the bounds are
        // set once to the icon's natural size.
        clearDrawable?.setBounds(0, 0, clearDrawable!!.intrinsicWidth, clearDrawable!!.intrinsicHeight)
        setClearIconVisible(false)
        setOnFocusChangeListener { _, hasFocus -> setClearIconVisible(hasFocus && length() > 0) }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setClearIconVisible(hasFocus() && (s?.length ?: 0) > 0)
                // A null sequence reaches the listener as an empty string.
                onCleartTextChangeListener?.onTextChanged(s?.toString() ?: "")
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setClearIconVisible(visible: Boolean) {
        val drawables = compoundDrawables
        // Indexes 0 to 3 are left, top, right and bottom. Only the right slot changes, so
        // drawables on the other sides stay.
        setCompoundDrawables(drawables[0], drawables[1], if (visible) clearDrawable else null, drawables[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the finger lifting is handled, and only while the icon shows. The hit area runs
        // from where the right drawable starts to the inner edge of the right padding. With width
        // 300, paddingRight 10 and a 24-pixel icon with no drawable padding, a lift at x from 266
        // to 290 clears the text.
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] != null) {
            // 点击落在清除按钮区域内时清空
            if (event.x >= width - totalPaddingRight && event.x <= width - paddingRight) {
                setText("")
                // Returning true consumes the lift, so the base class does not handle it as well.
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun setOnCleartTextChangeListener(listener: OnCleartTextChangeListener?) {
        this.onCleartTextChangeListener = listener
    }

    interface OnCleartTextChangeListener {
        fun onTextChanged(text: String)
    }
}
