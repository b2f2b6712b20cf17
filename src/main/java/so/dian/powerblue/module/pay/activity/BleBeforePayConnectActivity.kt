/*
 * Shows a pre-payment Bluetooth connection screen for the device passed in the intent. onCreate
 * hands the DeviceInfo to a ViewModel and starts connecting. The ViewModel's integer state then
 * picks which of three panels is visible. The layout's buttons request Bluetooth, force a
 * connection or return home, and onDestroy detaches the ViewModel.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import so.dian.framework.AppManager
import so.dian.framework.activity.ToolbarActivity
import so.dian.framework.ble.BluetoothManager
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.viewmodel.BleBeforePayConnectViewModel
import so.dian.powerblue.vo.DeviceInfo

class BleBeforePayConnectActivity : ToolbarActivity() {

    private lateinit var bleBeforeViewModel:BleBeforePayConnectViewModel

    companion object {
        val ROUTE_PATH = "ble_before_pay_connect"

        private const val TAG = "BleBeforePayConnectActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_before_pay_connect)
        setToolbar(R.id.toolbar)

        // ViewModelProviders keeps this instance across configuration changes, so after a rotation
        // the same ViewModel is returned and startConnect is called on it again.
        bleBeforeViewModel = ViewModelProviders.of(this).get(BleBeforePayConnectViewModel::class.java)
        // The observer is attached before startConnect so the states posted by the connection
        // attempt are rendered.
        observeData()
        bleBeforeViewModel.let {
            // A missing deviceInfo extra reaches the ViewModel as null through the nullable cast,
            // while an extra of another type throws ClassCastException.
            it.deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo?
            it.startConnect()
        }
    }

    private fun observeData(){
        bleBeforeViewModel.stateLiveData.observe(this, Observer {
            // Null states are ignored, and any value other than 0, 1 or 2 leaves the panels as
            // they are.
            if (it == null) {
                return@Observer
            }
            when {
                it == 0 -> {
                    showNotOpen()
                }
                it == 1-> showConnecting()
                it == 2-> showOpenFaied()
                else -> {}
            }
        })
    }
    fun backHome(view: View){
        AppManager.instance.finishActivityUtil("MapActivity")
    }
    fun openBlueTooth(view: View){
        BluetoothManager.instance.getBleManager().enableBluetooth()
    }
    fun onConnectClick(view:View){
        bleBeforeViewModel.forceConnect()
    }
    //显示未开启
    private fun showNotOpen(){
        // Each show method makes exactly one of the three panels visible, so the last state
        // received decides what the user sees.
        findViewById<RelativeLayout>(R.id.rlConnecting).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlNotOpen).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlOpenFailed).visibility = View.GONE
    }
    //显示连接中
    private fun showConnecting(){
        findViewById<RelativeLayout>(R.id.rlConnecting).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlNotOpen).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlOpenFailed).visibility = View.GONE

    }
    //显示开启失败
     fun showOpenFaied(){
         findViewById<RelativeLayout>(R.id.rlConnecting).visibility = View.GONE
         findViewById<RelativeLayout>(R.id.rlNotOpen).visibility = View.GONE
         findViewById<RelativeLayout>(R.id.rlOpenFailed).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        bleBeforeViewModel.dettachFromActivity()
    }
}
