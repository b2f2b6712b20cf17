// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec (type and INSTANCE only: no encoding,
// the stand-in messenger and platform-view creation pass Java objects as they are).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
