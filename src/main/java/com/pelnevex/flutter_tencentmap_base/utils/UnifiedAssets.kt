/*
 * Turns Flutter asset images and an Android mipmap resource into Tencent map BitmapDescriptor
 * icons. An asset subpath is resolved through the plugin's weakly held Flutter plugin binding. The
 * file is then opened from the assets of the activity in the plugin's weakly held activity
 * binding, so both bindings must still be attached when an icon is requested. The overload that
 * takes an activity also sizes the icon for the selected or normal state.
 */
package com.pelnevex.flutter_tencentmap_base.utils

import android.app.Activity
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.pelnevex.flutter_tencentmap_base.FlutterTencentmapBasePlugin
import com.pelnevex.flutter_tencentmap_base.R

object UnifiedAssets {

    /**
     * Selected markers are requested at 48x48 dp and unselected ones at 36x36 dp. Both sizes are
     * converted to pixels for the given activity before being passed to
     * TencentmapUtils.getNewBitmap.
     */
    fun getBitmapDescriptor(asset: String, isSelect: Boolean, activity: Activity): BitmapDescriptor {
        val bitmap = getBitmap(asset)
        if (isSelect) {
            return BitmapDescriptorFactory.fromBitmap(
                TencentmapUtils.getNewBitmap(
                    bitmap,
                    TencentmapUtils.dip2px(48f, activity),
                    TencentmapUtils.dip2px(48f, activity)
                )
            )
        } else {
            return BitmapDescriptorFactory.fromBitmap(
                TencentmapUtils.getNewBitmap(
                    bitmap,
                    TencentmapUtils.dip2px(36f, activity),
                    TencentmapUtils.dip2px(36f, activity)
                )
            )
        }

    }

    fun getBitmapDescriptor(asset: String): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(getBitmap(asset))
    }

    fun getBitmap(asset: String): Bitmap {
        // The subpath is first mapped to the path Flutter bundles the asset under. If either weak
        // reference has been cleared, the safe-call chain yields null at that step instead of
        // throwing there.
        val assetPath = FlutterTencentmapBasePlugin.Instances.flutterPluginBindingWeak?.get()
            ?.flutterAssets?.getAssetFilePathBySubpath(asset)
        val afd: AssetFileDescriptor? =
            FlutterTencentmapBasePlugin.Instances.bindingWeak?.get()?.activity?.assets?.openFd(assetPath)
        return BitmapFactory.decodeStream(afd?.createInputStream())
    }

    /**
     * Defaults to the bundled icon_radio mipmap, but any other drawable resource id can be passed
     * instead.
     */
    fun getRadioBitmapDescriptor(resId: Int = R.mipmap.icon_radio): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(resId)
    }

    private fun scaleBitmap(origin: Bitmap?, ratio: Float): Bitmap? {
        if (origin == null) {
            return null
        }
        val width = origin.width
        val height = origin.height
        val matrix = Matrix()
        matrix.preScale(ratio, ratio)
        val newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false)
        if (newBM == origin) {
            return newBM
        }
        origin.recycle()
        return newBM
    }

}
