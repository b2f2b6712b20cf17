/*
 * Shows the deposit-failure screen. Its one action, gotoLook, opens battery charging in the power
 * module using the current location.
 */
package so.dian.powerblue.module.pay.activity

import android.os.Bundle
import android.view.View
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.map.location.LocationManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R

/**
 *
 * @description: 押金失败界面
 *             </br>
 */
class DepositErrorActivity : ToolbarActivity(){
    companion object{
        var ROUTE_PATH = "deposit_error"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_deposit)
        setToolbar(R.id.toolbar)
    }

    /**
     * Takes the clicked view but does not use it; it reads latitude and longitude from
     * LocationManager's locationInfo and passes them to gotoBatteryCharging.
     */
    fun gotoLook(view: View){
        val lat = LocationManager.getInstance().locationInfo!!.latitude
        val lon = LocationManager.getInstance().locationInfo!!.longitude
        ModuleManager.getInstance().powerModule!!.gotoBatteryCharging(lat,lon)
    }
}
