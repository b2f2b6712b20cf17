/*
 * Dialog for binding a phone number that checks input locally and hands the real work to an
 * OnBindPhoneListener. Tapping get-code validates the phone, disables the button and starts a
 * one-second timer that counts down on screen before re-enabling it. Tapping commit validates
 * phone and code and passes both on. The timer is shared by the click handler, its own tick and
 * onDismiss, and Builder copies its settings into each new dialog.
 */
package so.dian.powerblue.module.user

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import java.util.Timer

import kotlin.concurrent.timer

import so.dian.framework.dialog.BaseDialog
import so.dian.framework.ext.isMobile
import so.dian.framework.view.IconTextView
import so.dian.powerblue.R

class BindPhoneDialog : BaseDialog() {

    var listener: OnBindPhoneListener? = null

    private var timer: Timer? = null
    /**
     * Seconds left before the code button is enabled again, reset to 60 each time a new timer
     * starts.
     */
    private var countdown = 60


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tvGetCode).setOnClickListener {

            val phone = view.findViewById<EditText>(R.id.etPhone).text.toString()
            if (!isMobile(phone)) {
                Toast.makeText(requireActivity(), "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            view.findViewById<TextView>(R.id.tvGetCode).isClickable = false
            if (timer == null) {
                countdown = 60
                // The first tick fires at once and the body runs on the timer's background thread.
                // The counter goes 60, 59 and so on, and after 60 ticks, about 60 seconds, it
                // reaches 0 and the timer cancels itself.
                timer = timer(name = "getcodetimer", daemon = false, initialDelay = 0, period = 1000) {
                    requireActivity().runOnUiThread { view.findViewById<TextView>(R.id.tvGetCode).text = "${countdown}s后可发送" }
                    countdown--
                    if (countdown <= 0) {
                        timer?.cancel()
                        timer = null
                        // Views may only be touched on the UI thread
                        requireActivity().runOnUiThread {
                            view.findViewById<TextView>(R.id.tvGetCode).isClickable = true
                            view.findViewById<TextView>(R.id.tvGetCode).text = "获取验证码"
                        }
                    }
                }
            }

            // Called right after the countdown starts, so actually sending the code is left to the
            // listener.
            listener?.onGetCode(phone)

        }

        view.findViewById<IconTextView>(R.id.icClose).setOnClickListener {
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.tvCommit).setOnClickListener {
            val phone = view.findViewById<EditText>(R.id.etPhone).text.toString()
            val code = view.findViewById<EditText>(R.id.etCode).text.toString()

            if (!isMobile(phone)) {
                Toast.makeText(requireActivity(), "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(code)) {
                Toast.makeText(requireActivity(), "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            listener?.onCommit(phone, code)
        }

    }

    /**
     * Stops a running countdown so its ticks no longer reach the activity once the dialog is gone.
     * Clearing the field lets the next get-code tap start a fresh timer.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        timer?.cancel()
        timer = null
    }

    class Builder : IBuilder<Builder>() {
        private var listener: OnBindPhoneListener? = null
        fun listener(listener: OnBindPhoneListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * Copies every builder setting into a new dialog. The listener may stay null, and then the
         * buttons only validate input.
         */
        override fun build(): BindPhoneDialog {
            return BindPhoneDialog().apply {
                this.layoutId = this@Builder.layoutId
                this.fInitView = this@Builder.fInitView
                this.isCanceledOnTouchOutside = this@Builder.isCanceledOnTouchOutside
                this.listener = this@Builder.listener
            }
        }
    }

    interface OnBindPhoneListener {
        fun onGetCode(phone: String)

        fun onCommit(phone: String, code: String)
    }
}
