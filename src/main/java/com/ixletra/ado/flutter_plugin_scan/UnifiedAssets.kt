/*
 * Loads a Flutter asset as a Bitmap: the plugin binding maps the subpath to its packaged path, the
 * activity's AssetManager opens it, and BitmapFactory decodes the stream.
 */
package com.ixletra.ado.flutter_plugin_scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object UnifiedAssets{
    fun getBitmap(asset: String): Bitmap{
        val assetFilePathBySubpath = FlutterPluginScanPlugin.Instances.flutterPluginBindingWeak?.get()?.flutterAssets?.getAssetFilePathBySubpath(asset)
        val decodeStream = FlutterPluginScanPlugin.Instances.bindingWeak?.get()?.activity?.assets?.openFd(assetFilePathBySubpath)
        return BitmapFactory.decodeStream(decodeStream?.createInputStream())
    }
}
