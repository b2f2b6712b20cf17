/*
 * Confirms a completed deposit return by showing the returnAmount intent extra after a currency
 * sign. The OK handler passes the name "MapActivity" to AppManager.finishActivityUtil.
 */
package so.dian.powerblue.module.pay.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.powerblue.R

class ReturnDepositSuccessActivity : ToolbarActivity() {
    companion object {
        val ROUTE_PATH = "return_deposit_success"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_return_deposit_success)
        var tvReturnAmount = findViewById<TextView>(R.id.tvReturnAmount)
        tvReturnAmount.text = "¥" + intent.getStringExtra("returnAmount")
    }

    fun okClick(view: View) {
        AppManager.instance.finishActivityUtil("MapActivity")
    }
}
