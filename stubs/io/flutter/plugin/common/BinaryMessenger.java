// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the engine's channel to the Dart side).
// No Dart side and no codec here: channels register their handlers on the messenger by name, and a caller standing
// where Dart would stand invokes methods and listens to event channels with Java objects (see StandInBinaryMessenger).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Stand-in: what new MethodChannel(messenger, name).setMethodCallHandler(handler) registers (null removes). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Stand-in: what new EventChannel(messenger, name).setStreamHandler(handler) registers (null removes). */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /**
     * Stand-in for a Dart invokeMethod: runs the channel's handler on the main thread with a MethodCall(method,
     * arguments) and hands its answer to result (success / error / notImplemented). A channel without a handler
     * answers notImplemented, as Flutter's MissingPluginException does.
     */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result);

    /** Stand-in for a Dart receiveBroadcastStream().listen: calls the stream handler's onListen with a sink that
     * passes every event to events. Returns false when no stream handler is registered on the channel. */
    boolean listen(String channel, Object arguments, EventChannel.EventSink events);
}
