/*
 * Drives the Bluetooth connection screen for opening a device. The ViewModel starts connecting in
 * onCreate and posts an integer state that selects one of three panels. Of the callbacks inherited
 * from CheckStatusActivity, onCheckStatus forwards the JSON command with the intent's deviceNo to
 * openDeviceByData. afterSuccessStatus moves on to charging, and afterFailedStatus either reports
 * a device error or asks for Bluetooth. A retry click tears down the current connection before
 * re-running the status check.
 */
package so.dian.powerblue.module.pay.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import com.alibaba.fastjson.JSONObject

import so.dian.framework.AppManager
import so.dian.framework.ble.BluetoothManager
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.module.pay.viewmodel.BleConnectViewModel

class BleConnectActivity : CheckStatusActivity() {
    lateinit var bleConnectViewModel: BleConnectViewModel

    companion object {
        val ROUTE_PATH = "ble_connect"
        private var TAG = "BleConnectActivity";
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_connect)
        setToolbar(R.id.toolbar)

        bleConnectViewModel = ViewModelProviders.of(this).get(BleConnectViewModel::class.java)
        bleConnectViewModel.needBluetooth = intent.getBooleanExtra("needBluetooth", false)
        observeData()
        // The observer is registered first so the states posted by startConnect reach the panels.
        bleConnectViewModel.startConnect()
    }

    private fun observeData() {
        bleConnectViewModel.stateLiveData.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            when {
                it == 0 -> showNotOpen()
                it == 1 -> showConnecting()
                it == 2 -> showOpenFaied()
                else -> {
                }
            }
        })
    }
    fun backHome(view: View){
        AppManager.instance.finishActivityUtil("MapActivity")
    }
    fun openBlueTooth(view: View){
        BluetoothManager.instance.getBleManager().enableBluetooth()
    }
    fun onConnectClick(view: View){
        // On API 18 and above, the existing connection and its listener are closed before a retry,
        // so the new status check does not run over the old link.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager.instance.closeConnectAndRemoveListener()
        }
        // With Bluetooth on, the connecting panel is shown at once and the status check is re-run.
        // With it off, only an enable request is made and the panels stay as they were.
        if (BluetoothManager.instance.getBleManager().isBlueEnable()) {
            showConnecting()
            checkStatusViewModel!!.checkDeviceStatus()
        } else {
            BluetoothManager.instance.getBleManager().enableBluetooth()
        }
    }
    //显示未开启
    private fun showNotOpen() {
        findViewById<RelativeLayout>(R.id.rlConnecting).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlNotOpen).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlOpenFailed).visibility = View.GONE
    }

    //显示连接中
    private fun showConnecting() {
        findViewById<RelativeLayout>(R.id.rlConnecting).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlNotOpen).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlOpenFailed).visibility = View.GONE

    }

    //显示开启失败
    fun showOpenFaied() {
        findViewById<RelativeLayout>(R.id.rlConnecting).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlNotOpen).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlOpenFailed).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        bleConnectViewModel.dettachFromActivity()
    }

    override fun afterSuccessStatus(deviceStatus: JSONObject) {
        // The !! throws NullPointerException if no power module is registered; otherwise charging
        // starts and this screen closes.
        ModuleManager.instance.getPowerModule()!!.let {
            it.gotoCharging()
            finish()
        }
        Log.e(TAG, "afterSuccessStatus");
    }

    override fun onCheckStatus(deviceStatus: JSONObject) {
        Log.e(TAG, "onCheckStatus $deviceStatus");
        val cmd = deviceStatus.getString("cmd")
        // fastjson's getIntValue gives 0 for a missing cmdType, while getInteger leaves a missing
        // openBle as null, hence the null check below.
        val cmdType = deviceStatus.getIntValue("cmdType")
        val mac = deviceStatus.getString("mac")
        val openBle = deviceStatus.getInteger("openBle")
        // openBle equal to 1 switches to the not-open panel, but the device open request below is
        // still sent.
        if (openBle != null && openBle == 1) {
            showNotOpen()
        }
        val deviceNo = intent.getStringExtra("deviceNo")
        bleConnectViewModel.openDeviceByData(deviceNo, mac, cmd, cmdType)
    }

    override fun afterFailedStatus(deviceStatus: JSONObject) {
      // With Bluetooth on, a failed status is reported as DeviceError.OTHER and the screen closes.
      // With it off, the ViewModel is flagged to request Bluetooth and dealBle takes over.
      if(BluetoothManager.instance.getBleManager().isBlueEnable()){
          ModuleManager.instance.getPowerModule()!!.gotoDeviceError(DeviceError.OTHER, null)
          finish()
      }else{
          bleConnectViewModel.needOpenBluetooth = true
          bleConnectViewModel.dealBle()
      }
    }
}
