/*
 * Builds a TencentMapView for each platform view Flutter requests, passing the stored messenger,
 * the view id and creation arguments decoded with StandardMessageCodec.
 */
package com.pelnevex.flutter_tencentmap_base

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class TencentMapViewFactory(messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    var messenger: BinaryMessenger

    init {
        this.messenger = messenger
    }

    /**
     * The Android context is not passed on, so each view gets only the messenger, its id and the
     * arguments.
     */
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        return TencentMapView(messenger,viewId,args)
    }

}
