/*
 * Creates one ScanScreenView per Flutter platform view request, all sharing the messenger given to
 * the factory.
 */
package com.ixletra.ado.flutter_plugin_scan

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ScanScreenViewFactory(messenger: BinaryMessenger): PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    var messenger = messenger

    /**
     * Creation args are passed on unchanged; ScanScreenView expects a JSON string.
     */
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        return ScanScreenView(messenger, viewId, args)
    }
}
