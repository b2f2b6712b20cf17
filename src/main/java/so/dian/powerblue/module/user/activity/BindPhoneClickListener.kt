/*
 * Click listener that opens the bind-phone dialog on the user screen; the dialog cannot be
 * dismissed by touching outside it. Asking for a code and committing each show a progress dialog
 * and pass the request to the activity's view model. The built dialog is stored on the activity
 * before it is shown.
 */
package so.dian.powerblue.module.user.activity

import android.view.View

import so.dian.powerblue.R
import so.dian.powerblue.module.user.BindPhoneDialog

internal class BindPhoneClickListener(private val activity: UserActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        BindPhoneDialog
                .Builder()
                .setCanceledOnTouchOutside(false)
                .layoutId(R.layout.dialog_bind_phone)
                .listener(object : BindPhoneDialog.OnBindPhoneListener {
                    override fun onGetCode(phone: String) {
                        // Nothing in this listener hides the progress dialog again, and the same
                        // is true for commit below.
                        activity.dlgUtils.showProgressDialog("请稍后...")
                        activity.viewModel.sendSmsToken(phone)
                    }

                    override fun onCommit(phone: String, code: String) {
                        activity.dlgUtils.showProgressDialog("请稍后...")
                        activity.viewModel.bindPhone(phone, code)
                    }
                })
                .build().also { activity.bindPhoneDialog = it }
                .show(activity.supportFragmentManager, "bindphone")
    }
}
