package so.dian.flutter

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import so.dian.flutter.example.PluginHostActivity

/** The example host with all five plug-ins attached, as the tests reach them. */
fun startHost(): PluginHostActivity = Robolectric.buildActivity(PluginHostActivity::class.java).setup().get()

/** What the Dart side gets back from one method call. */
class Answer : MethodChannel.Result {
    var replies = 0
    var value: Any? = null
    var notImplemented = false
    var error: String? = null

    override fun success(result: Any?) { replies++; value = result }
    override fun error(code: String, message: String?, details: Any?) { replies++; error = "$code: $message" }
    override fun notImplemented() { replies++; notImplemented = true }

    @Suppress("UNCHECKED_CAST")
    val map get() = value as Map<String, Any?>
}

/** What the Dart side hears on an event channel. */
class Events : EventChannel.EventSink {
    val list = ArrayList<Any?>()
    override fun success(event: Any?) { list.add(event) }
    override fun error(code: String, message: String?, details: Any?) { list.add("error $code") }
    override fun endOfStream() {}
}

fun PluginHostActivity.call(channel: String, method: String, args: Any? = null): Answer =
        Answer().also { invokeMethod(channel, method, args, it) }

fun PluginHostActivity.events(channel: String): Events = Events().also { check(listen(channel, it)) { "no $channel" } }
