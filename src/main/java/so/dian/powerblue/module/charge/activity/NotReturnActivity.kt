/*
 * Lets the user report a power bank that was returned while the order goes on. The reasons come
 * from NotReturnViewModel.requestUnReturnReasons and are shown as a radio list; the user picks one,
 * enters text and a phone number and attaches a photo through UnableActivity's upload. Committing
 * submits boxNo and orderNo from the launching intent with the chosen reason id; a successful
 * submit returns to MapActivity and opens the return-commit screen. Errors are shown as toasts.
 */
package so.dian.powerblue.module.charge.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import so.dian.framework.AppManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.module.charge.viewmodel.NotReturnViewModel

class NotReturnActivity : UnableActivity() {
    private var viewModel: NotReturnViewModel? = null
    /**
     * Id of the chosen reason; -1 until the user picks one.
     */
    private var reasonId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_not_return)
        setToolbar(R.id.toolbar)
        viewModel = ViewModelProviders.of(this).get(NotReturnViewModel::class.java)
        observerData()
        viewModel?.requestUnReturnReasons()
    }

    private fun observerData() {
        viewModel?.notReturnsLiveData?.observe(this, Observer { reasons ->
            val rgReason = findViewById<RadioGroup>(R.id.rgReason)
            rgReason.removeAllViews()
            reasons?.forEach { item ->
                val radioButton = RadioButton(this)
                radioButton.id = View.generateViewId()
                radioButton.text = item.text
                radioButton.setOnClickListener {
                    reasonId = item.id
                    afterUploadImage()
                }
                rgReason.addView(radioButton)
            }
        })

        viewModel?.submitLiveData?.observe(this, Observer {
            AppManager.instance.finishActivityUtil("MapActivity")
            ModuleManager.getInstance().powerModule?.gotoReturnCommit(viewModel?.type ?: 1)
        })

        viewModel?.errorLiveData?.observe(this, Observer {
            toast(it ?: "提交失败")
        })
    }

    /**
     * Recolours the commit button by whether a reason is chosen and a photo uploaded.
     */
    override fun afterUploadImage() {
        if (reasonId != -1 && checkFillData(false)) {
            findViewById<TextView>(R.id.tvCommit).setBackgroundResource(R.drawable.bg_26c541_r7_btn)
        } else {
            findViewById<TextView>(R.id.tvCommit).setBackgroundResource(R.drawable.bg_a3edb9_r7_btn)
        }
    }

    fun onCameraClick(view: View) = pickReportPhoto()

    fun onCommitClick(view: View) {
        if (reasonId == -1) {
            toast("请选择未归还原因")
            return
        }
        if (checkFillData(true)) {
            val orderNo = intent.getStringExtra("orderNo") ?: ""
            val boxNo = intent.getStringExtra("boxNo") ?: ""
            viewModel?.type = 1
            viewModel?.submit(boxNo, findViewById<EditText>(R.id.etEnter).text.toString(),
                    reasonId, findViewById<EditText>(R.id.etPhone).text.toString(),
                    orderNo, uploadImageUrl)
        }
    }

    companion object {

        val ROUTE_PATH = "not_return"
    }
}
