/*
 * Scans QR codes and turns each non-empty scan into a device-info request through ScanViewModel,
 * showing a progress dialog while it runs. Two LiveData observers end the request. A device-info
 * result is handed to BoxActionHelper. An error is mapped by its code to a device error page.
 */
package so.dian.powerblue.module.home.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import so.dian.common.utils.ProgressDlgUtils
import so.dian.framework.activity.BarcodeScannerActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.helper.BoxActionHelper
import so.dian.powerblue.module.home.viewmodel.ScanViewModel

class ScanActivity : BarcodeScannerActivity() {

    private var mDlgUtil: ProgressDlgUtils? = null
    private var viewModel: ScanViewModel? = null
    private var boxActionHelp: BoxActionHelper? = null

    companion object {
        val ROUTE_PATH = "scan_"
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // ViewModelProviders scopes the view model to this activity, so it survives configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(ScanViewModel::class.java)
        mDlgUtil = ProgressDlgUtils(this)
        boxActionHelp = BoxActionHelper()

        var allowedFormats: ArrayList<BarcodeFormat> = ArrayList()
        // Only QR codes are decoded; other barcode formats are ignored.
        allowedFormats.add(BarcodeFormat.QR_CODE)

        mScannerView?.setFormats(allowedFormats)


        // Observers are registered after the helpers are created, because their callbacks
        // dereference mDlgUtil and boxActionHelp with !!.
        observerData()
    }


    override fun onDestroy() {
        super.onDestroy()
        mScannerView?.stopCamera()
    }

    private fun observerData() {
        viewModel?.deviceInfoLiveData?.observe(this, Observer {
            // Success path: the dialog opened in handleResult is closed before handing the device
            // info on.
            mDlgUtil!!.hideProgressDialog()
            boxActionHelp!!.gotoActionFromMain(it)
        })

        viewModel?.errorLiveData?.observe(this, Observer {
            mDlgUtil?.hideProgressDialog()
            // Map server error codes to the matching device error page
            when (it?.errorCode) {
                301 -> ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.NODEVICE, null)
                314 -> ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.NOACTIVE, null)
                // Code 315 and every unlisted code, including a null error or errorCode, lead to
                // the OTHER page.
                315 -> ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.OTHER, null)
                302, 605 -> ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.OFFLINE, null)
                319 -> ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.UPDATE, null)
                601 -> ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.NOAVALIBLE, null)
                else -> ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.OTHER, null)
            }
        })

    }

    override fun handleResult(rawResult: Result?) {
        // A null result or empty text is ignored, with no dialog and no request.
        if (rawResult != null && !TextUtils.isEmpty(rawResult.text)) {
            mDlgUtil!!.showProgressDialog("进行中")
            viewModel?.requestDeviceInfo(rawResult.text)
        }
    }

}
