/*
 * Hosts a native camera barcode scanner as a Flutter platform view. The constructor registers a
 * per-view method channel for flash and start-scan and an event channel for results. It parses
 * JSON creation args to size the scan rectangle and color the mask, then starts the camera
 * immediately or after a camera permission request. Preview frames go to scanCodeTask, whose
 * callbacks request the next frame and decide whether to zoom. A decoded string is posted to the
 * UI thread, sent to both the event sink and the pending start_scan result, and the camera is
 * stopped. dispose unregisters the permission listener and stops the camera.
 */
package com.ixletra.ado.flutter_plugin_scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.google.gson.reflect.TypeToken
import com.ixletra.ado.flutter_plugin_scan.FlutterPluginScanPlugin.Instances
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView

/*
scan_screen
 */
class ScanScreenView(messenger: BinaryMessenger, viewId: Int, args: Any?) : PlatformView {

    /**
     * The permission listener matches this code to recognize its own request and returns false for
     * any other code.
     */
    private val REQUEST_CODE = 99
    /**
     * Read once at construction from the weakly held binding; when null, the rectangle sizing and
     * the permission/start block are skipped.
     */
    private val activity = Instances.bindingWeak?.get()?.activity
    private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    private var mContentView: View
    private var scanResult: MethodChannel.Result? = null
    private var scanResultEventSink: EventChannel.EventSink? = null
    private var scanCodeView: ScanCodeTextureView? = null
    private var scanCodeMaskLayout: ScanCodeMaskLayout? = null
    private var scanRectView: View? = null
    /**
     * Keeps the scan line hidden until the first preview frame arrives, when either preview lambda
     * flips it once.
     */
    private var firstGetPreview = true
    private var permissionsListener: PluginRegistry.RequestPermissionsResultListener? = null

    init {
        // The viewId suffix gives each view its own channel; a new scan#start_scan replaces any
        // stored result and starts the camera only if it is not already open.
        MethodChannel(messenger, "plugins.flutter.dian.so/scan${viewId}").setMethodCallHandler {
            call, result ->
            if (call.method == "flash#turn_on") {
                scanCodeView?.setFlashlightEnable(true)
            } else if (call.method == "flash#turn_off") {
                scanCodeView?.setFlashlightEnable(false)
            } else if (call.method == "scan#start_scan") {
                scanResult = result
                if (scanCodeView?.isOpen != true) {
                    scanCodeView?.setPreviewCallback(previewFrameCallback)
                    scanCodeView?.start()
                }
            }
        }
        EventChannel(messenger,"plugins.flutter.dian.so/scan_result${viewId}").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is cleared after the first successful decode, so later results
                    // reach Flutter only if it listens again.
                    scanResultEventSink = events
                }
                override fun onCancel(arguments: Any?) {
                }
            })
        val listener: PluginRegistry.RequestPermissionsResultListener = object : PluginRegistry.RequestPermissionsResultListener {
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
                return if (requestCode == REQUEST_CODE) {
                    // Counts as granted only when grantResults is non-null and every entry is
                    // PERMISSION_GRANTED; an empty array passes.
                    var valid = grantResults != null
                    if (grantResults != null) {
                        for (result in grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                valid = false
                                break
                            }
                        }
                    }
                    if (valid) {
                        if (scanCodeView?.isOpen != true) {
                            // This path installs no preview callback itself and relies on the one
                            // set at the end of init.
                            scanCodeView?.start()
                        }
                    }
                    true
                } else false
            }
        }
        Instances.bindingWeak?.get()?.addRequestPermissionsResultListener(listener)
        permissionsListener = listener
        // Any non-String args value, including null, makes this cast throw.
        val option: ScanScreenOption = gson.fromJson<ScanScreenOption>(
            args as String,
            object : TypeToken<ScanScreenOption?>() {}.type)
        mContentView = LayoutInflater.from(activity).inflate(R.layout.view_scan_screen, null)
        scanCodeView = mContentView.findViewById(R.id.scanCodeView)
        scanCodeMaskLayout = mContentView.findViewById(R.id.scanCodeMaskLayout)
        scanRectView = mContentView.findViewById(R.id.scanRectView)
        scanCodeMaskLayout?.mLayerColor = Color.parseColor(option.fillColor)
        val rectViewParams: ConstraintLayout.LayoutParams =
            scanRectView?.getLayoutParams() as ConstraintLayout.LayoutParams
        activity?.let {
            val marginTop =option.rectTop.toInt()
            rectViewParams.setMargins(0, dip2px(it, marginTop), 0, 0)
            val width = option.rectWidth.toInt()
            rectViewParams.width = dip2px(it, width)
            val height = option.rectHeight.toInt()
            rectViewParams.height = dip2px(it, height)
        }
        firstGetPreview = true
        scanCodeMaskLayout?.isScanLineVisible = false
        activity?.let {
            val needRequestPermissionList: MutableList<String?> =
                ArrayList()
            for (permission in CAMERA_PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(
                        it,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    needRequestPermissionList.add(permission)
                }
            }
            if (needRequestPermissionList.isNotEmpty()) {
                // Requests every entry of CAMERA_PERMISSIONS, not just the missing ones; the
                // answer arrives in the listener registered above.
                ActivityCompat.requestPermissions(
                    it,
                    CAMERA_PERMISSIONS,
                    REQUEST_CODE
                )
            } else {
                if (scanCodeView?.isOpen != true) {
                    scanCodeView?.setPreviewCallback(previewFrameCallback)
                    scanCodeView?.start()
                }
            }
        }
        // Runs after the permission branch, so it replaces any callback set there; its body
        // matches previewFrameCallback.
        scanCodeView?.setPreviewCallback { data: ByteArray, width: Int, height: Int ->
            if (firstGetPreview) {
                firstGetPreview = false
                scanCodeMaskLayout?.isScanLineVisible = true
            }
            scanCodeTask.dispatchPreviewData(data, width, height,null)
        }

    }

    /**
     * A computed getter, so each read creates a fresh lambda and scanCodeTask is looked up only
     * when a frame arrives.
     */
    private val previewFrameCallback: (ByteArray, Int, Int) -> Unit get() =
        { data: ByteArray, width: Int, height: Int ->
            if (firstGetPreview) {
                firstGetPreview = false
                scanCodeMaskLayout?.isScanLineVisible = true
            }
            scanCodeTask.dispatchPreviewData(data, width, height,null)
        }

    private val scanCodeTask = ScanCodeTask(object : ScanCallback {

        override fun onDecodeSuccess(result: String) {
            // Posting runs the channel replies and the camera stop on the view's UI thread.
            scanCodeView?.post(object : Runnable {

                override fun run() {
                    scanResultEventSink?.success(result)
                    scanResult?.success(result)
                    // The callback is cleared first so no more frames reach scanCodeTask while the
                    // camera stops.
                    scanCodeView?.setPreviewCallback(null)
                    scanCodeView?.takeIf { it.isOpen }?.stop()
                    scanResultEventSink = null
                }
            })
        }

        override fun onDecodeFailed(exception: Exception) {

        }

        override fun onCheckContinueDecode(qrcodeWidth: Int): Boolean {
            return if (scanRectView != null) {
                // Decoding continues when the code is wider than one eighth of the scan rectangle:
                // an 800 px rectangle gives a 100 px threshold. A 60 px code instead calls
                // autoFitZoom, and if that returns true, this returns false.
                if (qrcodeWidth > (scanRectView?.width!! / 8)) {
                    true
                } else {
                    !(scanCodeView?.autoFitZoom()!!)
                }
            } else {
                true
            }
        }

        override fun onRequestNextPreviewFrame() {
            scanCodeView?.requestPreviewFrame()
        }


        override fun onPointFound(x: Float, y: Float) {


        }


    })

    /**
     * Converts dp to pixels, rounding to nearest: at density 1.5, 33 dp gives 49.5 + 0.5 = 50 px.
     */
    fun dip2px(context: Context, dpValue: Int): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    override fun getView(): View? {
        return mContentView
    }

    /**
     * Unregisters the permission listener so it stops referencing this view, then stops the camera
     * if it is open.
     */
    override fun dispose() {
        permissionsListener?.let { Instances.bindingWeak?.get()?.removeRequestPermissionsResultListener(it) }
        if (scanCodeView?.isOpen == true) {
            scanCodeView?.stop()
        }
    }
}
