// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (type only: the stand-in messenger passes objects).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
