/*
 * Implements a search bar that switches between an idle state and a search state on taps. Tapping
 * the rlOver overlay widens the edit box and slides tvTouch left, then removes the overlay and
 * focuses the editor with the keyboard shown. Tapping tvRight undoes each of these steps and
 * clears the text. Both changes swap the visibility of ivLeft and tvRight, rewrite the left
 * margins of rlOver and filterEdit, and run a 200 ms animation on tvTouch. One OnSearchBarListener
 * receives left clicks, cancellation and text changes, and it is dropped when the view leaves the
 * window.
 */
package so.dian.powerblue.module.home.view

import android.app.Activity
import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPropertyAnimatorListener
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import so.dian.common.utils.ConvertUtils
import so.dian.powerblue.R
import so.dian.powerblue.utils.ImeUtils
import so.dian.powerblue.view.ClearEditText

class SearchBar : FrameLayout, View.OnClickListener {
    /**
     * Every call through this is null-guarded, so events are silently dropped when no listener is
     * set or after detach.
     */
    private var onSearchBarListener: OnSearchBarListener? = null

    /**
     * Looks up filterEdit on every access rather than caching it, so it only works once init has
     * inflated the layout.
     */
    val editor:EditText
        get() {
            return findViewById<ClearEditText>(R.id.filterEdit)
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_search_bar, this)
        findViewById<ImageView>(R.id.ivLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRight).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlOver).setOnClickListener(this)
        // Forwards each text change from the clearable edit box to the listener, so callers can
        // filter while the user types.
        findViewById<ClearEditText>(R.id.filterEdit).setOnCleartTextChangeListener(object: ClearEditText.OnCleartTextChangeListener{
            override fun onTextChanged(text: String) {
                // 搜索
                if (onSearchBarListener != null) {
                    onSearchBarListener!!.onTextChanged(text)
                }

            }

        })

    }

    /**
     * Both animation listeners cast context to Activity to toggle the keyboard, so the bar must be
     * created with an Activity context.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvRight//完成，即取消搜索
            -> {
                val view = findViewById<TextView>(R.id.tvRight)
                view.visibility = View.GONE//隐藏“完成”
                findViewById<ClearEditText>(R.id.filterEdit).setText("")
                findViewById<ClearEditText>(R.id.filterEdit).clearFocus()
                findViewById<ImageView>(R.id.ivLeft).visibility = View.VISIBLE//显示左边的“返回”按钮

                collapseView()
                //把左边的搜索按钮恢复到原来位置
                ViewCompat.animate(findViewById<TextView>(R.id.tvTouch))
                        .translationX(0f)
                        .setDuration(200).setListener(object : ViewPropertyAnimatorListener {
                            override fun onAnimationStart(view: View) {

                                // The overlay comes back as soon as the slide back begins, so the
                                // bar is in its idle state while tvTouch is still moving.
                                findViewById<RelativeLayout>(R.id.rlOver).visibility = View.VISIBLE
                                ImeUtils.hideIme(context as Activity)
                            }


                            override fun onAnimationCancel(view: View) {}

                            override fun onAnimationEnd(view: View) {

                            }
                        }).start()

                //回调，告诉外面的代码，已经取消了搜索
                if (onSearchBarListener != null) {
                    // Fires right after the animation starts, without waiting for it to end, so
                    // the caller learns of the cancellation while the slide is still running.
                    onSearchBarListener!!.onRightClick()
                }
            }
            R.id.ivLeft -> {
                if (onSearchBarListener != null) {
                    onSearchBarListener!!.onLeftClick()

                }

            }
            R.id.rlOver -> {
                val rightView = findViewById<TextView>(R.id.tvRight)
                rightView.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivLeft).visibility = View.GONE
                //放大
                expandView()
                //进入搜索状态，左边的搜索按钮滑动
                val x = -(context.resources.displayMetrics.widthPixels / 2 - ConvertUtils.dip2px(context, 80))
                // x is half the screen width minus 80 dp in pixels, negated so that tvTouch moves
                // left; for example, 1080 px wide with dip2px returning 240 gives -(540 - 240) =
                // -300 px.
                ViewCompat.animate(findViewById<TextView>(R.id.tvTouch)).translationX(x.toFloat()).setDuration(200).setListener(object : ViewPropertyAnimatorListener {
                    override fun onAnimationStart(view: View) {}

                    override fun onAnimationCancel(view: View) {}

                    // Focus and the keyboard are requested only after the slide ends, once rlOver
                    // is gone.
                    override fun onAnimationEnd(view: View) {
                        findViewById<RelativeLayout>(R.id.rlOver).visibility = View.GONE
                        findViewById<ClearEditText>(R.id.filterEdit).requestFocus()
                        ImeUtils.showIme(context as Activity)
                    }
                }).start()
            }
        }

    }

    //编辑框收缩
    private fun collapseView() {
        // The overlay and the edit box get the same 68 dp left margin so they stay aligned in the
        // idle state; expandView uses 28 dp for the search state.
        val params = findViewById<RelativeLayout>(R.id.rlOver).layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = ConvertUtils.dip2px(context, 68)
        val paramsEdit = findViewById<ClearEditText>(R.id.filterEdit).layoutParams as ViewGroup.MarginLayoutParams
        paramsEdit.leftMargin = ConvertUtils.dip2px(context, 68)
    }

    //编辑框展开
    private fun expandView() {
        val params = findViewById<RelativeLayout>(R.id.rlOver).layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = ConvertUtils.dip2px(context, 28)
        val filterEdit =  findViewById<ClearEditText>(R.id.filterEdit).layoutParams as ViewGroup.MarginLayoutParams
        filterEdit.leftMargin = ConvertUtils.dip2px(context, 28)
    }

    fun setOnSearchBarListener(onSearchBarListener: OnSearchBarListener) {
        this.onSearchBarListener = onSearchBarListener
    }

    /**
     * Releases the outside listener and the edit-box callbacks, including any editor-action
     * listener a caller attached through editor.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onSearchBarListener?.let { onSearchBarListener = null}
        findViewById<ClearEditText>(R.id.filterEdit).setOnCleartTextChangeListener(null)
        findViewById<ClearEditText>(R.id.filterEdit).setOnEditorActionListener(null)
    }

    //控件的所有回调接口
    interface OnSearchBarListener {
        fun onLeftClick()

        fun onRightClick()

        fun onTextChanged(text: String)


    }
}
