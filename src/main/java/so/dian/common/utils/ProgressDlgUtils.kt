/*
 * Manages one lazily created indeterminate ProgressDialog tied to the context given at
 * construction. Every show overload resolves string resources and defaults cancelable to true,
 * then funnels into showProgressDialog(String, Boolean). That method builds the dialog on its
 * first call and reuses it afterwards, updating the message and cancelability each time.
 * hideProgressDialog dismisses the dialog only while it is showing.
 */
package so.dian.common.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

class ProgressDlgUtils
(private val mContext: Context) {
    private var progressDialog: ProgressDialog? = null

    @Synchronized
    fun showProgressDialog(strId: Int) {
        showProgressDialog(strId, true)
    }

    @Synchronized
    fun showProgressDialog(strId: Int, cancelable: Boolean) {
        val str = mContext.getString(strId)
        showProgressDialog(str, cancelable)
    }

    @Synchronized
    fun showProgressDialog(msg: String) {
        showProgressDialog(msg, true)
    }

    @Synchronized
    fun showProgressDialog(msg: String, cancelable: Boolean) {
        // Only the first call creates the dialog; later calls reuse the same instance, so the
        // message and cancelable flag of the latest call win.
        if (null == progressDialog) {
            progressDialog = getProgressDialog(mContext, msg)
        }
        progressDialog!!.setCancelable(cancelable)
        progressDialog!!.setMessage(msg)
        // A finishing Activity gets no show call, though the message and cancelable flag above are
        // still updated.
        if (mContext is Activity && mContext.isFinishing) {
            return
        }
        progressDialog!!.show()
    }

    fun setOnProgressDismissListener(l: DialogInterface.OnCancelListener) {
        // Before the first show no dialog exists, so this call then has no effect.
        if (progressDialog != null) {
            progressDialog!!.setOnCancelListener(l)
        }
    }

    @Synchronized
    fun hideProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()

        }
    }

    /**
     * 获取progressDialog
     */
    private fun getProgressDialog(context: Context): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(true)
        return progressDialog
    }

    /**
     * 获取progressDialog
     */
    private fun getProgressDialog(context: Context, msgId: Int): ProgressDialog {
        val msg = context.getString(msgId)
        return getProgressDialog(context, msg)
    }

    /**
     * 获取progressDialog
     */
    private fun getProgressDialog(context: Context, msg: String): ProgressDialog {
        val progressDialog = getProgressDialog(context)
        progressDialog.setMessage(msg)
        return progressDialog
    }

    /**
     * 只显示标题， 如Loading，请稍后等。
     */
    private fun newProgressDialog(context: Context, titleId: Int): ProgressDialog {
        val dialog = ProgressDialog(context)
        dialog.setTitle(titleId)
        dialog.isIndeterminate = true
        dialog.setCancelable(false)
        return dialog
    }

}
