// Stand-in for the Flutter engine's messenger (DartExecutor): routes a method call to the handler registered
// under its channel name, and the handler's Result back to the caller; routes event sinks to listeners.
// Handlers run on the main thread (calls from another thread are posted there), as on Flutter's platform thread.
// A Result answers once: a second answer throws IllegalStateException("Reply already submitted"), as Flutter's does.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class StandInBinaryMessenger implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, EventChannel.EventSink> listeners = new HashMap<>();

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    @Override
    public synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(final String channel, final String method, final Object arguments, final MethodChannel.Result result) {
        onMain(new Runnable() {
            @Override
            public void run() {
                MethodChannel.MethodCallHandler handler;
                synchronized (StandInBinaryMessenger.this) {
                    handler = methodHandlers.get(channel);
                }
                OnceResult once = new OnceResult(result);
                if (handler == null) {
                    once.notImplemented();
                    return;
                }
                try {
                    handler.onMethodCall(new MethodCall(method, arguments), once);
                } catch (RuntimeException e) {
                    if (!once.replied) once.error("error", e.getMessage(), null);
                    else throw e;
                }
            }
        });
    }

    @Override
    public boolean listen(String channel, Object arguments, final EventChannel.EventSink events) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
            if (handler == null) return false;
            // A second listen on the same channel swaps in the new sink without calling the
            // handler's onCancel. Flutter's EventChannel calls onCancel on the earlier stream
            // before it starts the new one.
            listeners.put(channel, events);
        }
        final String name = channel;
        handler.onListen(arguments, new EventChannel.EventSink() {
            private boolean live() {
                synchronized (StandInBinaryMessenger.this) {
                    return listeners.get(name) == events;
                }
            }

            @Override
            public void success(Object event) {
                if (live() && events != null) events.success(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                if (live() && events != null) events.error(code, message, details);
            }

            @Override
            public void endOfStream() {
                // endOfStream here does not close this sink, so later success or error calls still
                // reach the listener. Flutter's sink ignores every event after endOfStream.
                if (live() && events != null) events.endOfStream();
            }
        });
        return true;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    private static final class OnceResult implements MethodChannel.Result {
        private final MethodChannel.Result target;
        boolean replied;

        OnceResult(MethodChannel.Result target) {
            this.target = target;
        }

        private void mark() {
            synchronized (this) {
                if (replied) throw new IllegalStateException("Reply already submitted");
                replied = true;
            }
        }

        @Override
        public void success(Object value) {
            mark();
            if (target != null) target.success(value);
        }

        @Override
        public void error(String code, String message, Object details) {
            mark();
            if (target != null) target.error(code, message, details);
        }

        @Override
        public void notImplemented() {
            mark();
            if (target != null) target.notImplemented();
        }
    }
}
