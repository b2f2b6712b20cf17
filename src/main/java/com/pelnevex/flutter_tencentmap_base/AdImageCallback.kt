/*
 * Handles a finished marker image download. The body is decoded to a bitmap and scaled to a 36 dp
 * normal icon and a 48 dp selected icon. Both are cached under pic, then applied on the map view's
 * thread to each marker option that has an icon item. A transport or decode failure only logs.
 */
package com.pelnevex.flutter_tencentmap_base

import android.graphics.BitmapFactory
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.pelnevex.flutter_tencentmap_base.common.log
import com.pelnevex.flutter_tencentmap_base.utils.TencentmapUtils
import java.io.IOException
import java.lang.ref.SoftReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * pic is the cache key and must be non-null whenever a bitmap decodes, because it is dereferenced
 * with !! there.
 */
class AdImageCallback internal constructor(private val view: TencentMapView, private val pic: String?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        log("下载失败")
    }

    override fun onResponse(call: Call, response: Response) {
        // A null body or unreadable bytes give a null bitmap, which logs and returns before the
        // view is touched.
        val bitmap = BitmapFactory.decodeStream(
            response.body()?.byteStream()
        ) ?: return log("下载失败")
        // Without an activity nothing is scaled, cached or applied, because dip2px takes the
        // activity.
        view.activity?.let {
            val iconBitmap: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                TencentmapUtils.getNewBitmap(
                    bitmap,
                    TencentmapUtils.dip2px(36f, it),
                    TencentmapUtils.dip2px(36f, it)
                )
            )

            val iconBitmapSelect: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                TencentmapUtils.getNewBitmap(
                    bitmap,
                    TencentmapUtils.dip2px(48f, it),
                    TencentmapUtils.dip2px(48f, it)
                )
            )

            val resultData = Pair(iconBitmap,iconBitmapSelect)
            // The pair is held through a SoftReference, so the entry can be cleared under memory
            // pressure and readers must expect null.
            view.mImageCache[pic!!] =  SoftReference(resultData)

            // OkHttp calls onResponse on a background thread, so marker changes are posted to the
            // map view.
            view.mapView?.post {
                view.addMarkersMethodChannel?.optionsList?.forEach {
                    val itemBitmapDescriptor: BitmapDescriptor?
                    val iconItem = it.iconItem
                    // Options are not matched against pic, so each option with an icon item gets
                    // these bitmaps. Selected items show the 48 dp icon and others the 36 dp one,
                    // and every item stores both.
                    if (iconItem != null) {
                        if (iconItem.isSelect) {
                            itemBitmapDescriptor = iconBitmapSelect
                            it.marker?.setIcon(itemBitmapDescriptor)
                        } else {
                            itemBitmapDescriptor = iconBitmap
                            it.marker?.setIcon(itemBitmapDescriptor)
                        }

                        iconItem.showIcon = ""
                        iconItem.showBitmapDescriptor = iconBitmap
                        iconItem.showBitmapDescriptorSelect = iconBitmapSelect
                    }

                }
            }

        }
    }


}
