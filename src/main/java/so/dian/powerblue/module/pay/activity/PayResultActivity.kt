/*
 * Shows the payment result screen. Status checking is handled by CheckStatusActivity, which calls
 * one of the two hooks below.
 */
package so.dian.powerblue.module.pay.activity

import android.os.Bundle

import com.alibaba.fastjson.JSONObject

import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.DeviceError

class PayResultActivity : CheckStatusActivity() {

    companion object {
        private val TAG = "PayResultActivity"

        val ROUTE_PATH = "pay_result"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_result)
        setToolbar(R.id.tvToolbarTitle)
    }

    /**
     * On success, opens the charging screen and closes this one.
     */
    override fun afterSuccessStatus(deviceStatus: JSONObject) {
        ModuleManager.getInstance().getPowerModule()!!.gotoCharging()
        finish()
    }

    /**
     * Any failed status opens the device error screen with the OTHER error, then closes.
     */
    override fun afterFailedStatus(deviceStatus: JSONObject) {
        ModuleManager.getInstance().getPowerModule()!!.gotoDeviceError(DeviceError.OTHER, null)
        finish()
    }
}
