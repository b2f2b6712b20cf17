/*
 * A base screen that checks a device's status for the payment flow and hands the outcome to its
 * subclasses. In onCreate it takes a device number from the intent, passes it to the shared
 * CheckStatusViewModel and starts the check. It then observes two LiveData streams. An error code
 * sends the user to a device error screen and closes this one. An action code calls one of the
 * subclass hooks with the view model's JSON payload. onDestroy detaches the view model, so the
 * check stops reporting to a dead activity.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import com.alibaba.fastjson.JSONObject
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.module.pay.viewmodel.CheckStatusViewModel

abstract class CheckStatusActivity : ToolbarActivity() {
    var checkStatusViewModel: CheckStatusViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        checkStatusViewModel = ViewModelProviders.of(this).get(CheckStatusViewModel::class.java)
        // Requires the launching intent to carry extras; without any, the !! throws before the
        // check starts.
        checkStatusViewModel!!.deviceNo = bundle!!.getString("deviceNo")
        checkStatusViewModel!!.checkDeviceStatus()
        baseObserveData()
    }

    /**
     * Observing after the check has started still catches its result, because LiveData passes its
     * latest value to a new observer once the activity is started.
     */
    private fun baseObserveData() {
        checkStatusViewModel!!.errorCodeLiveData.observe(this, Observer {
            // Any other value, including a null error, takes the else branch and is reported as
            // DeviceError.OTHER.
            when (it) {
                // these error codes are reported as a failed open
                351, 352, 350 -> {
                    ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.FAILOPEN, null)
                    finish()
                    return@Observer
                }
                else -> {
                    ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.OTHER, null)
                    finish()
                    return@Observer
                }
            }
        })
        checkStatusViewModel!!.actionLiveData.observe(this, Observer {
            // Only 0, 1 and 2 are handled, and each one needs jsonData to be set before the action
            // is posted, or the !! throws. Other values are ignored.
            when (it) {
                0 -> afterSuccessStatus(checkStatusViewModel!!.jsonData!!)
                1 -> afterFailedStatus(checkStatusViewModel!!.jsonData!!)
                2 -> onCheckStatus(checkStatusViewModel!!.jsonData!!)
            }
        })

    }

    /**
     * Called for action 2; subclasses that don't override it do nothing.
     */
    open fun onCheckStatus(deviceStatus: JSONObject) {}


    override fun onDestroy() {
        super.onDestroy()
        checkStatusViewModel!!.dettachFromActivity()
    }

    abstract fun afterSuccessStatus(deviceStatus: JSONObject)

    abstract fun afterFailedStatus(deviceStatus: JSONObject)
}
