// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewFactory: makes a PlatformView for a view id and the
// creation arguments (passed as they are: the codec is taken and not used).
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
