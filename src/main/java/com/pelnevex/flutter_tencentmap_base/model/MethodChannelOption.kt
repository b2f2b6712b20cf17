/*
 * Keeps the map, its settings and a user marker, and sets a marker's icon from either a URL or a
 * local asset name. Icons whose name starts with "http" are downloaded, decoded once and scaled to
 * an unselected and a selected size. Both sizes are kept in a soft-reference cache keyed by the
 * URL string, so a later call for the same URL sets the icon at once without downloading while the
 * entry is still alive.
 */
package com.pelnevex.flutter_tencentmap_base.model

import android.app.Activity
import android.graphics.BitmapFactory
import android.text.TextUtils

import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.pelnevex.flutter_tencentmap_base.common.HttpClient
import com.pelnevex.flutter_tencentmap_base.common.log
import com.pelnevex.flutter_tencentmap_base.utils.TencentmapUtils
import com.pelnevex.flutter_tencentmap_base.utils.UnifiedAssets

import java.io.IOException
import java.lang.ref.SoftReference

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MethodChannelOption(
  var tencentMap: TencentMap,
  var settingOption: MapSettingOption?
) {
  var mapLatLng: MapLatLng? = null
  var userMarker: Marker? = null

  /**
   * Each entry holds the unselected descriptor as first and the selected one as second; the
   * garbage collector may clear the pair, after which get() returns null.
   */
  val mImageCache: HashMap<String, SoftReference<Pair<BitmapDescriptor, BitmapDescriptor>>> =
    HashMap()

  fun getMarkerIcon(
    activity: Activity?,
    icon: String?,
    isSelect: Boolean = false,
    marker: Marker
  ) {
    // A null or empty icon leaves the marker untouched.
    if (!TextUtils.isEmpty(icon)) {
      try {
        /**
         * 网络图片
         */
        if (icon!!.startsWith("http") || icon.startsWith("https")) {
          // Both checks are needed because the key stays in the map after its soft reference has
          // been cleared, and such an entry leads to a new download.
          if (mImageCache.containsKey(icon) && mImageCache[icon]?.get() != null) {
            if (isSelect) {
              mImageCache[icon]?.get()?.second?.let { marker.setIcon(it) }
            } else {
              mImageCache[icon]?.get()?.first?.let { marker.setIcon(it) }
            }
          } else {
            HttpClient.getInstance().downFile(icon, object : Callback {
              override fun onFailure(call: Call, e: IOException) {
                log("下载失败")
              }

              override fun onResponse(call: Call, response: Response) {
                val body = response.body()
                // A body that fails to decode is logged and the callback returns, so nothing is
                // cached and the marker keeps its current icon.
                val bitmap = BitmapFactory.decodeStream(body?.byteStream()) ?: return log("下载失败")
                // With no activity nothing is scaled or cached, because dip2px needs it to turn
                // the sizes 36 and 48 into pixels.
                activity?.let {
                  val pair = Pair(
                    first = BitmapDescriptorFactory.fromBitmap(
                      TencentmapUtils.getNewBitmap(
                        bitmap,
                        TencentmapUtils.dip2px(36f, it),
                        TencentmapUtils.dip2px(36f, it)
                      )
                    ),
                    second = BitmapDescriptorFactory.fromBitmap(
                      TencentmapUtils.getNewBitmap(
                        bitmap,
                        TencentmapUtils.dip2px(48f, it),
                        TencentmapUtils.dip2px(48f, it)
                      )
                    )
                  )
                  mImageCache[icon] = SoftReference(pair)
                  // The icon is set on the UI thread and read back from the cache, so if the
                  // reference has been cleared by then, no icon is set.
                  activity.runOnUiThread {
                    if (isSelect) {
                      mImageCache[icon]?.get()?.second?.let { descriptor -> marker.setIcon(descriptor) }
                    } else {
                      mImageCache[icon]?.get()?.first?.let { descriptor -> marker.setIcon(descriptor) }
                    }
                  }
                }
              }

            })
          }
        } else {
          // Any other non-empty string is passed to UnifiedAssets as an asset name, which picks
          // the variant from isSelect.
          activity?.let {
            marker.setIcon(
              UnifiedAssets.getBitmapDescriptor(
                icon,
                isSelect,
                it
              )
            )
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
}
