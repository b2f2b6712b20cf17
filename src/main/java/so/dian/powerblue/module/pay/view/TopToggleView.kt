/*
 * Three-segment toggle: three tap areas move one shared label sideways, change its text and then
 * report the chosen index 0, 1 or 2 to an optional OnToggleListener. selectIndex holds the current
 * segment and starts at 0. A tap on the segment that is already selected returns early, so neither
 * the animation nor the listener runs.
 */
package so.dian.powerblue.module.pay.view

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import so.dian.powerblue.R

class TopToggleView : FrameLayout, View.OnClickListener {

    private var v_first: View? = null
    private var v_second: View? = null
    private var v_third: View? = null
    private var toggleView: TextView? = null
    /**
     * Current segment index; it also sets the label's horizontal offset in animateToggle.
     */
    private var selectIndex: Int = 0
    private var lastIndex: Int = 0
    private var onToggleListener: OnToggleListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_top_toggle, this)
        toggleView = findViewById<TextView>(R.id.ic_toggle)
        v_first = findViewById<View>(R.id.v_first)
        v_second = findViewById<View>(R.id.v_second)
        v_third = findViewById<View>(R.id.v_third)
        v_first!!.setOnClickListener(this)
        v_second!!.setOnClickListener(this)
        v_third!!.setOnClickListener(this)
    }

    /**
     * Each branch returns before the listener call when its segment is already selected, so
     * onToggle fires only on a real change.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.v_first -> {
                if (selectIndex == 0)
                    return
                selectIndex = 0
                animateToggle(selectIndex)
                toggleView!!.text = "全部"
            }
            R.id.v_second -> {
                if (selectIndex == 1)
                    return
                selectIndex = 1
                animateToggle(selectIndex)
                toggleView!!.text = "支出"
            }
            R.id.v_third -> {
                if (selectIndex == 2)
                    return
                lastIndex = selectIndex
                selectIndex = 2
                animateToggle(selectIndex)
                toggleView!!.text = "收入"
            }
        }
        if (onToggleListener != null) {
            onToggleListener!!.onToggle(selectIndex)
        }
    }

    /**
     * Moves the label to selectIndex times the x105 dimension over 200 ms. For example, index 2
     * puts it two x105 steps right of index 0. translationX is an absolute offset, so going back
     * to 0 returns the label to its start.
     */
    private fun animateToggle(selectIndex: Int) {
        ViewCompat.animate(toggleView!!)
                .translationX(selectIndex * resources.getDimension(R.dimen.x105))
                .setDuration(200)
                .start()
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setOnToggleListener(onToggleListener: OnToggleListener) {
        this.onToggleListener = onToggleListener
    }

    interface OnToggleListener {
        fun onToggle(index: Int)
    }
}
