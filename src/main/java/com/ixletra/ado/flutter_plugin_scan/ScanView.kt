/*
 * Shows a camera preview from an inflated layout as a Flutter platform view and sends decoded
 * codes back to Dart. Each view id gets its own method channel for flash and scan-start calls, and
 * its own event channel for results. getView asks for camera permission under request code 98 if
 * it is missing, and the registered listener starts the camera once it is granted. Preview frames
 * go to ScanCodeTask, and a decode success is sent to Dart on the UI thread.
 */
package com.ixletra.ado.flutter_plugin_scan

import android.Manifest
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View

import androidx.core.app.ActivityCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView

class ScanView(messenger: BinaryMessenger, viewId: Int) : PlatformView {
    /**
     * Read once at construction from the weak binding; if it is null, getView skips the permission
     * check and camera start.
     */
    private val activity = FlutterPluginScanPlugin.Instances.bindingWeak?.get()?.activity

    /**
     * Set when Dart starts listening; onCancel leaves it as it is.
     */
    var scanResultEventSink: EventSink? = null
    /**
     * Holds the result of the latest scan#start_scan call, which stays pending until a decode
     * succeeds.
     */
    var scanResult: Result? = null
    private var permissionsListener: PluginRegistry.RequestPermissionsResultListener? = null

    private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

    init {
        // The viewId suffix keeps channels apart between views; the handler reads scanCodeView
        // only when a call arrives, after the property initializers below have run.
        MethodChannel(messenger, "plugins.flutter.dian.so/scan$viewId").setMethodCallHandler { call, result ->
            if(call.method == "flash#turn_on"){
                scanCodeView?.setFlashlightEnable(true)
            }else if(call.method == "flash#turn_off"){
                scanCodeView?.setFlashlightEnable(false)
            }else if(call.method == "scan#start_scan"){
                // The preview callback is set again here because a successful decode clears it,
                // and the camera is started only if it is not already open.
                scanResult = result
                scanCodeView?.setPreviewCallback(previewFrameCallback)
                if(scanCodeView?.isOpen != true){
                    scanCodeView?.start()
                }
            }
        }

        EventChannel(messenger, "plugins.flutter.dian.so/scan_result$viewId").setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                scanResultEventSink = events
            }

            override fun onCancel(arguments: Any?) {

            }
        })

        FlutterPluginScanPlugin.Instances.bindingWeak?.get()?.addRequestPermissionsResultListener(object : PluginRegistry.RequestPermissionsResultListener {
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
                // 98 matches the request code used in getView; returning true consumes the event,
                // and false leaves other codes to other listeners.
                if(requestCode == 98){
                    val granted = grantResults != null && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                    if(granted && scanCodeView?.isOpen != true){
                        scanCodeView?.start()
                    }
                    return true
                }
                return false
            }
        }.also { permissionsListener = it })
    }

    override fun getView(): View?{
        println("getView--${Thread.currentThread().name}")
        scanCodeView?.setPreviewCallback(previewFrameCallback)
        activity?.let { activity ->
            val shouldRequestPermissions = CAMERA_PERMISSIONS.filter {
                ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if(shouldRequestPermissions.isNotEmpty()){
                println("requestPermissions")
                ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 98)
            }else{
                // 开始扫描
                if(scanCodeView?.isOpen != true){
                    scanCodeView?.start()
                }
            }
        }
        return contentView
    }

    override fun dispose() {
        // Unregisters the listener so a permission result after disposal does not start a stopped
        // camera.
        permissionsListener?.let { FlutterPluginScanPlugin.Instances.bindingWeak?.get()?.removeRequestPermissionsResultListener(it) }
        scanCodeView?.stop()
    }

    /**
     * Kotlin runs initializers in source order, so these are still unset while the init block
     * above runs.
     */
    private var contentView: View = LayoutInflater.from(activity).inflate(R.layout.view_scan, null)
    var scanCodeView: ScanCodeTextureView? =  contentView.findViewById(R.id.scanCodeView)

    /**
     * Passes each preview frame with its width and height to the decode task.
     */
    private val previewFrameCallback = { data: ByteArray, width: Int, height: Int ->
        scanCodeTask.dispatchPreviewData(data, width, height, null)
    }

    private val scanCodeTask : ScanCodeTask = ScanCodeTask(object: ScanCallback{
        override fun onDecodeSuccess(result: String) {
            println("解析成功$result--${Thread.currentThread().name}")
            // Posting to the view moves the replies onto the UI thread before the channels are
            // used.
            scanCodeView?.post {
                println("解析成功-----${Thread.currentThread().name}--${Thread.currentThread().name}")
                scanResultEventSink?.success(result)
                scanResult?.success(result)

                // 停止接收预览帧
                scanCodeView?.setPreviewCallback(null)
            }
        }

        override fun onDecodeFailed(ex: Exception){
        }

        // The task pulls frames one at a time, asking the view for the next frame after handling
        // one.
        override fun onRequestNextPreviewFrame(){
            println("scanCodeView--onRequestNextPreviewFrame")
            scanCodeView?.requestPreviewFrame()
        }

        override fun onPointFound(x: Float, y: Float) {

        }

        // Always returns true, so decoding goes on whatever the code width is.
        override fun onCheckContinueDecode(qrcodeWidth: Int): Boolean {
            return true
        }
    })
}
