package so.dian.flutter.example

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.ixletra.ado.flutter_plugin_scan.FlutterPluginScanPlugin
import com.pelnevex.flutter_tencentmap_base.FlutterTencentmapBasePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandInBinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.StandInPlatformViewRegistry
import so.dian.dian_device_info.DianDeviceInfoPlugin
import so.dian.flutter.flutter_power_listener.FlutterPowerListenerPlugin
import so.dian.flutter.trace.device_info.DeviceInfoPlugin

/**
 * Example host of the five Flutter plug-ins. It does the Flutter engine's part and no more: it builds the plug-in
 * binding with the stand-in messenger and platform-view registry, attaches every plug-in to the "engine" and to this
 * activity, creates platform views through their registered factories, passes permission results to the plug-ins'
 * listeners (walking their live set, as the engine does), and lets a caller (standing where the Dart side would)
 * invoke channel methods and listen to event channels. Flutter assets are looked up under the APK's flutter_assets/
 * folder, as Flutter packs them.
 */
class PluginHostActivity : FragmentActivity() {

    val messenger = StandInBinaryMessenger()
    val platformViewRegistry = StandInPlatformViewRegistry()

    val plugins: List<FlutterPlugin> = listOf(
        FlutterPluginScanPlugin(),
        FlutterTencentmapBasePlugin(),
        DianDeviceInfoPlugin(),
        FlutterPowerListenerPlugin(),
        DeviceInfoPlugin()
    )

    lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
        private set

    private val permissionListeners = LinkedHashSet<PluginRegistry.RequestPermissionsResultListener>()

    val activityPluginBinding: ActivityPluginBinding = object : ActivityPluginBinding {
        override fun getActivity() = this@PluginHostActivity

        override fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
            permissionListeners.add(listener)
        }

        override fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
            permissionListeners.remove(listener)
        }
    }

    private lateinit var container: FrameLayout
    private val platformViews = LinkedHashMap<Int, PlatformView>()
    private val platformViewViews = HashMap<Int, View>()
    private var nextViewId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        setContentView(container)

        flutterPluginBinding = FlutterPlugin.FlutterPluginBinding(
            applicationContext,
            messenger,
            platformViewRegistry,
            FlutterPlugin.FlutterAssets { assetSubpath -> "flutter_assets/$assetSubpath" }
        )
        plugins.forEach { it.onAttachedToEngine(flutterPluginBinding) }
        plugins.forEach { (it as? ActivityAware)?.onAttachedToActivity(activityPluginBinding) }
    }

    /**
     * Creates a platform view of a registered type (e.g. "plugins.dian.so/tencentMapView") with its creation
     * arguments, shows it full size in this activity and returns its view id (0, 1, 2... as Flutter numbers them).
     */
    fun createPlatformView(viewType: String, args: Any? = null): Int {
        val factory = platformViewRegistry.getFactory(viewType)
            ?: throw IllegalArgumentException("no factory registered for $viewType")
        val viewId = nextViewId++
        val platformView = factory.create(this, viewId, args)
        platformViews[viewId] = platformView
        platformView.view?.let {
            platformViewViews[viewId] = it
            container.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return viewId
    }

    fun platformView(viewId: Int): PlatformView? = platformViews[viewId]

    /**
     * The view that getView() gave when the platform view was created (getView() is asked once, as some plug-in
     * views request permissions in it).
     */
    fun platformViewView(viewId: Int): View? = platformViewViews[viewId]

    fun disposePlatformView(viewId: Int) {
        platformViews.remove(viewId)?.let { platformView ->
            platformViewViews.remove(viewId)?.let { container.removeView(it) }
            platformView.dispose()
        }
    }

    /** Calls method on a method channel as the Dart side would; the answer reaches result. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        messenger.invokeMethod(channel, method, arguments, result)
    }

    /** Listens to an event channel as the Dart side would; returns false when nothing serves that channel. */
    fun listen(channel: String, events: EventChannel.EventSink): Boolean = messenger.listen(channel, null, events)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionListeners.forEach {
            it.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
        }
    }

    override fun onDestroy() {
        ArrayList(platformViews.keys).forEach { disposePlatformView(it) }
        plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
        plugins.forEach { it.onDetachedFromEngine(flutterPluginBinding) }
        super.onDestroy()
    }
}
