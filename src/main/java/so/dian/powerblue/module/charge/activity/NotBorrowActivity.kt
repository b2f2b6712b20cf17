/*
 * Lets the user report a power bank that was not obtained. The user enters text and a phone
 * number, attaches a photo through UnableActivity's upload, and then confirms a type in
 * NotBorrowDialog. Confirming submits through NotBorrowViewModel, using boxNo and orderNo from the
 * launching intent plus uploadImageUrl, and stores the chosen type. A successful submit calls
 * finishActivityUtil with MapActivity and then opens the return-commit screen with that type.
 * Errors are shown as toasts.
 */
package so.dian.powerblue.module.charge.activity

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.view.View

import com.tbruyelle.rxpermissions2.RxPermissions

import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.AppManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.charge.dialog.NotBorrowDialog
import so.dian.powerblue.module.charge.viewmodel.NotBorrowViewModel

class NotBorrowActivity : UnableActivity() {
    private var viewModel: NotBorrowViewModel? = null
    /**
     * Only read in onDestroy, where any progress dialog it holds is hidden.
     */
    protected var mDlgUtil: ProgressDlgUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notborrow)
        setToolbar(R.id.toolbar)
        viewModel = ViewModelProviders.of(this).get(NotBorrowViewModel::class.java)
        observerData()
    }

    private fun observerData() {
        viewModel?.submitLiveData?.observe(this, Observer {
            AppManager.getInstance().finishActivityUtil("MapActivity")
            // type is set by the dialog callback right after submit is started; if it is still
            // null, the commit screen is skipped.
            if (viewModel?.type != null) {
                ModuleManager.getInstance().powerModule?.let {
                    it.gotoReturnCommit(viewModel?.type!!)
                }
            }
        })

        viewModel?.errorLiveData?.observe(this, Observer {
            toast(it!!)
        })
    }

    /**
     * Called by UnableActivity after an image upload. It recolours the commit button by whether
     * the form is complete, passing false to checkFillData here and true in onCommitClick.
     */
    override fun afterUploadImage() {
        if (checkFillData(false)) {
            findViewById<TextView>(R.id.tvCommit).background = resources.getDrawable(R.drawable.bg_26c541_r7_btn)
        } else {
            findViewById<TextView>(R.id.tvCommit).background = resources.getDrawable(R.drawable.bg_a3edb9_r7_btn)
        }
    }

    fun onCameraClick(view: View) {

        // The photo picker opens once the storage permission request emits, and this activity is
        // passed to receive the PICK_PHOTO_REQUEST_CODE result.
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { aBoolean ->

            ModuleManager.getInstance().commonModule?.run {
                this.pickSinglePhoto(false, PICK_PHOTO_REQUEST_CODE, this@NotBorrowActivity)
            }
        }
    }

    fun onCommitClick(view: View) {
        if (checkFillData(true)) {
            val dialog = NotBorrowDialog(this)
            dialog.setOnCommitListener(object : NotBorrowDialog.OnCommitListener {
                override fun onCommit(type: Int) {
                    val orderNo = intent.getStringExtra("orderNo")
                    val boxNo = intent.getStringExtra("boxNo")
                    viewModel?.run {
                        // Argument order is box number, entered text, -1, phone, order number and
                        // uploaded image URL.
                        this.submit(boxNo, findViewById<EditText>(R.id.etEnter).text.toString(),
                                -1, findViewById<EditText>(R.id.etPhone).text.toString(),
                                orderNo, uploadImageUrl)
                    }

                    viewModel?.type = type
                }
            })
            dialog.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mDlgUtil != null) {
            mDlgUtil!!.hideProgressDialog()
        }
    }

    companion object {

        val ROUTE_PATH = "not_borrow"
    }
}
