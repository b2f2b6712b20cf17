/*
 * Shows a non-cancelable alert after a failed rental, filling one shared layout's title, message
 * and icon according to the ErrorType given at construction. The layout is inflated and bound in
 * the constructor, so the content is fixed before show() is called. Either button reports to the
 * optional listener and then dismisses the dialog.
 */
package so.dian.powerblue.module.pay.dialog

import android.content.Context
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R

/**
 * borrow error dialog
 */
class BorrowErrorDialog(context: Context, private val errorType: ErrorType) : AlertDialog(context, R.style.ConfirmDialogStyle), View.OnClickListener {

    /**
     * Optional; if it is never set, button taps still dismiss the dialog but report nothing.
     */
    private var onBorrowErrorListener: OnBorrowErrorListener? = null

    enum class ErrorType {
        OPEN_ERROR,
        AUTO_LOCK
    }

    /**
     * Runs after the AlertDialog superclass constructor, so context is already usable for
     * inflating the layout.
     */
    init {
        init()
    }

    private fun init() {
        val view = LayoutInflater.from(context).inflate(R.layout.pay_dialog_borrow_error, null)
        setView(view)
        initView(view)

        // Back presses and outside taps are ignored, so only the two buttons close the dialog.
        setCancelable(false)

        when (errorType) {
            ErrorType.OPEN_ERROR -> {
                view.findViewById<TextView>(R.id.tvTitle).text = "打开失败"
                view.findViewById<TextView>(R.id.tvMsg).text = "本次租借未成功\n请稍后再试"
                view.findViewById<IconTextView>(R.id.icLogo).background = context.resources.getDrawable(R.drawable.bg_ff7645_r18)
                view.findViewById<IconTextView>(R.id.icLogo).text = context.resources.getString(R.string.ic_solid_line)
                view.findViewById<IconTextView>(R.id.icLogo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.y6))
                // Only OPEN_ERROR pads the icon; AUTO_LOCK keeps the layout's padding and uses the
                // larger y22 text size instead of y6.
                val padding = context.resources.getDimension(R.dimen.y9).toInt()
                view.findViewById<IconTextView>(R.id.icLogo).setPadding(padding, padding, padding, padding)
            }
            ErrorType.AUTO_LOCK -> {
                view.findViewById<TextView>(R.id.tvTitle).text = "已自动锁定"
                view.findViewById<TextView>(R.id.tvMsg).text = "未及时取走，已自动锁定充电宝\n请重新租借"
                view.findViewById<IconTextView>(R.id.icLogo).background = context.resources.getDrawable(R.drawable.bg_ffaf32_r18)
                view.findViewById<IconTextView>(R.id.icLogo).text = context.resources.getString(R.string.ic_lock)
                view.findViewById<IconTextView>(R.id.icLogo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.y22))
            }
        }
    }

    private fun initView(rootView: View) {
        rootView.findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.tvOk).setOnClickListener(this)
    }

    /**
     * The listener is called before dismiss(), so it runs while the dialog is still showing.
     */
    override fun onClick(v: View) {
        when {
            v.id == R.id.tvCancel -> onBorrowErrorListener?.onCancel()
            v.id == R.id.tvOk -> onBorrowErrorListener?.onOk()
        }
        dismiss()
    }

    fun setOnBorrowErrorListener(onBorrowErrorListener: OnBorrowErrorListener) {
        this.onBorrowErrorListener = onBorrowErrorListener
    }

    interface OnBorrowErrorListener {
        fun onCancel()

        fun onOk()
    }
}
