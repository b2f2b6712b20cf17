/*
 * Lets the user report a returned power bank whose return was not credited, or whose box failed to
 * lock it ("failed" extra, sent from the charging screen). The user enters text and a phone number
 * and attaches a photo through UnableActivity's upload. Committing submits deviceNo and orderNo
 * from the launching intent; a successful submit returns to MapActivity and opens the
 * return-commit screen. Errors are shown as toasts.
 */
package so.dian.powerblue.module.charge.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import so.dian.framework.AppManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.charge.viewmodel.NotBorrowViewModel

class ReturnChargeActivity : UnableActivity() {
    private var viewModel: NotBorrowViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_return_charge)
        setToolbar(R.id.toolbar)
        if (intent.getBooleanExtra("failed", false)) {
            findViewById<TextView>(R.id.tvReportTitle).text = "充电宝归还失败"
        }
        viewModel = ViewModelProviders.of(this).get(NotBorrowViewModel::class.java)
        observerData()
    }

    private fun observerData() {
        viewModel?.submitLiveData?.observe(this, Observer {
            AppManager.instance.finishActivityUtil("MapActivity")
            ModuleManager.getInstance().powerModule?.gotoReturnCommit(viewModel?.type ?: 1)
        })

        viewModel?.errorLiveData?.observe(this, Observer {
            toast(it ?: "提交失败")
        })
    }

    override fun afterUploadImage() {
        if (checkFillData(false)) {
            findViewById<TextView>(R.id.tvCommit).setBackgroundResource(R.drawable.bg_26c541_r7_btn)
        } else {
            findViewById<TextView>(R.id.tvCommit).setBackgroundResource(R.drawable.bg_a3edb9_r7_btn)
        }
    }

    fun onCameraClick(view: View) = pickReportPhoto()

    fun onCommitClick(view: View) {
        if (checkFillData(true)) {
            val orderNo = intent.getStringExtra("orderNo") ?: ""
            val deviceNo = intent.getStringExtra("deviceNo") ?: ""
            viewModel?.type = 1
            viewModel?.submit(deviceNo, findViewById<EditText>(R.id.etEnter).text.toString(),
                    -1, findViewById<EditText>(R.id.etPhone).text.toString(),
                    orderNo, uploadImageUrl)
        }
    }

    companion object {

        val ROUTE_PATH = "return_charge"
    }
}
