/*
 * Shows one of two lease-failure messages, chosen by the "type" intent extra. It also offers two
 * button handlers, and both call AppManager's finishActivityUtil with "MapActivity". The re-lease
 * handler also sends ACTION_BOX_RELOAN as a local broadcast.
 */
package so.dian.powerblue.module.pay.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import kotlinx.android.synthetic.main.activity_error_lease.*
import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.powerblue.R
import so.dian.powerblue.constant.PowerConstant

class ErrorLeaseActivity : ToolbarActivity() {

    companion object {
        val ROUTE_PATH = "lease_error"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_lease)
        // A missing extra defaults to 1, so the auto-locked text appears only when a different
        // value is passed explicitly, for example 2.
        if (intent.getIntExtra("type", 1) == 1) {
            icError.text = resources.getString(R.string.ic_misery_face)
            tvErrorTitle.text = "哎呀，出错了！"
            tvErrorInfo.text = "请重新扫码租借"
        } else {
            icError.text = resources.getString(R.string.ic_lease_lock)
            tvErrorTitle.text = "已自动锁定"
            tvErrorInfo.text = "未及时取走，已自动锁定充电宝\n请重新租借"
        }
    }

    fun backHome(view: View) {
        AppManager.getInstance().finishActivityUtil("MapActivity")
    }

    fun reLoan(view: View) {
        AppManager.getInstance().finishActivityUtil("MapActivity")
        val bm = LocalBroadcastManager.getInstance(this)
        // The broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // app's process get it.
        bm.sendBroadcast(Intent(PowerConstant.ACTION_BOX_RELOAN))
    }
}
