/*
 * Scans a device QR code to start an exception report for an order: not borrowed, not returned, or
 * return not credited. handleResult checks that the text is an http link ending in a device id. It
 * then sends that id and the intent's orderNo to the power module according to the type extra. Bad
 * codes show one reused, non-cancellable error dialog whose button finishes the current activity.
 */
package so.dian.powerblue.module.charge.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.widget.TextView

import com.google.zxing.Result

import so.dian.framework.AppManager
import so.dian.framework.activity.BarcodeScannerActivity
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R

/**
 * 异常上报扫描界面
 * 未借出、未归还、还电未到账
 */
class ScanToExceptionActivity : BarcodeScannerActivity() {

    private var errorDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun handleResult(result: Result?) {
        if (result == null) {
            throw NullPointerException()
        }
        val code = result.text
        if (TextUtils.isEmpty(code)) {
            showErrorDialog()
            return
        }

        if (!code.startsWith("http") || !code.contains("/")) {
            showErrorDialog()
            return
        }

        val lastIndex = code.lastIndexOf('/')
        if (lastIndex <= 0 || lastIndex > code.length - 2) {
            showErrorDialog()
            return
        }

        val deviceId = code.substring(lastIndex + 1)
        val orderId = intent.getStringExtra("orderNo")

        // A missing type reads as -1 and takes the else branch, which shows a failure toast
        // instead of routing.
        when (intent.getIntExtra("type", -1)) {
        // 未借出
            0 ->
                ModuleManager.instance.powerModule?.gotoNotBorrow(deviceId, orderId)
        // 未归还
            1 ->
                ModuleManager.instance.powerModule?.gotoNotReturn(deviceId, orderId)
        // 还电未到账
            2 -> {
                // Return-not-credited also needs "lhc/b" in the scanned text; other links show the
                // error dialog.
                if (code.contains("lhc/b")) {
                    ModuleManager.instance.powerModule?.gotoReturnCharge(deviceId, orderId, false)
                } else {
                    showErrorDialog()
                }
            }

            else -> {
                Log.e("MapTopView", "ScanActivity ")
                AppManager.instance.finishActivityUtil("MapActivity")
                toast("扫码失败，请重试")
            }
        }
    }

    private fun showErrorDialog() {
        if (errorDialog == null) {
            errorDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setView(R.layout.dialog_errorcode)
                    .setCancelable(false)
                    .create()
            // show() comes before findViewById because the dialog's custom view exists only once
            // it has been shown.
            errorDialog!!.show()
            val tvOk = errorDialog!!.findViewById<TextView>(R.id.tvOk)
            tvOk?.setOnClickListener {
                val currentActivity = AppManager.instance.currentActivity
                currentActivity?.finish()
            }
        } else {
            errorDialog!!.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mScannerView?.stopCamera()
    }

    companion object {
        var ROUTE_PATH = "scan_to_exception"
            private set
    }
}
