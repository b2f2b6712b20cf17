/*
 * Registers two platform view factories when the engine attaches, and keeps weak references to the
 * engine binding and the activity binding in a process-wide holder so other code can reach them
 * without keeping them alive. The activity reference is set on attach and reattach and cleared on
 * both kinds of activity detach. The engine reference is cleared on engine detach.
 */
package com.ixletra.ado.flutter_plugin_scan

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.lang.ref.WeakReference

/**
 * 扫码插件：注册扫码视图（scan）和全屏扫码视图（scan_screen），并保存引擎与Activity的绑定
 */
class FlutterPluginScanPlugin : FlutterPlugin, ActivityAware {
    /**
     * Both fields are null before attachment and after detachment, and a WeakReference can also
     * return null once its binding is collected, so readers must check both levels.
     */
    object Instances {
        var bindingWeak: WeakReference<ActivityPluginBinding>? = null
        var flutterPluginBindingWeak: WeakReference<FlutterPlugin.FlutterPluginBinding>? = null
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Instances.flutterPluginBindingWeak = WeakReference(flutterPluginBinding)
        // The view type strings must match the ones the Dart side passes when it creates each
        // platform view.
        flutterPluginBinding.platformViewRegistry
            .registerViewFactory(VIEW_TYPE_SCAN, ScanViewFactory(flutterPluginBinding.binaryMessenger))
        flutterPluginBinding.platformViewRegistry
            .registerViewFactory(VIEW_TYPE_SCAN_SCREEN, ScanScreenViewFactory(flutterPluginBinding.binaryMessenger))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Instances.flutterPluginBindingWeak = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Instances.bindingWeak = WeakReference(binding)
    }

    /**
     * Cleared for the duration of the configuration change, and
     * onReattachedToActivityForConfigChanges supplies the new binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Instances.bindingWeak = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Instances.bindingWeak = WeakReference(binding)
    }

    override fun onDetachedFromActivity() {
        Instances.bindingWeak = null
    }

    companion object {
        const val VIEW_TYPE_SCAN = "plugins.flutter.dian.so/scan"
        const val VIEW_TYPE_SCAN_SCREEN = "plugins.flutter.dian.so/scan_screen"
    }
}
