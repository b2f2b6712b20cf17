/*
 * Builds a DialogFragment whose layout, view setup callback and outside-touch cancel flag come
 * from a builder. build() copies the builder's values into a new dialog. The fragment inflates
 * layoutId in onCreateView, then in onViewCreated runs the callback and applies the flag.
 */
package so.dian.framework.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class BaseDialog : DialogFragment() {

    /**
     * Zero until set, and inflating resource zero throws, so a layout must be given before the
     * fragment is shown.
     */
    protected var layoutId: Int = 0
    protected var fInitView: (view: View, dialog: BaseDialog) -> Unit = { _, _ ->}
    protected var isCanceledOnTouchOutside:Boolean = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutId, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fInitView.invoke(view, this)
        // Applied after the callback, so this flag overrides any outside-touch setting the
        // callback makes on the dialog.
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
    }

    class Builder {
        protected var layoutId: Int = 0
        protected var fInitView: (view: View, dialog: BaseDialog) -> Unit = { _, _ ->}
        protected var isCanceledOnTouchOutside:Boolean = false

        fun layoutId(layoutId: Int) = apply { this.layoutId = layoutId }

        fun initView(fInitView: (view: View, dialog: BaseDialog) -> Unit) = apply { this.fInitView = fInitView }

        fun setCanceledOnTouchOutside(isCanceledOnTouchOutside: Boolean) = apply { this.isCanceledOnTouchOutside = isCanceledOnTouchOutside }

        fun build(): BaseDialog {
            val dialog = BaseDialog()
            dialog.layoutId = layoutId
            dialog.fInitView = fInitView
            dialog.isCanceledOnTouchOutside = isCanceledOnTouchOutside
            return dialog
        }
    }

    /**
     * Generic builder for subclasses. Each setter returns the builder cast to T so chained calls
     * keep the subclass type, so T must be the subclass itself or the unchecked cast fails where
     * the result is used.
     */
    abstract class IBuilder<T> {
        protected var layoutId: Int = 0
        protected var fInitView: (view: View, dialog: BaseDialog) -> Unit = { _, _ ->}
        protected var isCanceledOnTouchOutside: Boolean = false

        fun layoutId(layoutId: Int) = apply { this.layoutId = layoutId } as T

        fun initView(fInitView: (view: View, dialog: BaseDialog) -> Unit) = apply { this.fInitView = fInitView } as T

        fun setCanceledOnTouchOutside(isCanceledOnTouchOutside: Boolean) = apply { this.isCanceledOnTouchOutside = isCanceledOnTouchOutside} as T

        /**
         * Open so subclasses can build differently. By default it creates a plain BaseDialog
         * carrying the stored values.
         */
        open fun build(): BaseDialog {
            val dialog = BaseDialog()
            dialog.layoutId = layoutId
            dialog.fInitView = fInitView
            dialog.isCanceledOnTouchOutside = isCanceledOnTouchOutside
            return dialog
        }
    }
}
