/*
 * Observer for a SparseArray that pairs an ad record at key 0 with a shop list at key 1. It
 * renders one marker per shop on the map screen. With no ad material URL, every marker uses the
 * activity's default icon. Otherwise the ad image, scaled to an iconSize square, becomes the
 * marker icon. Its descriptor is kept in activity.mIconBitmap so later updates reuse it without
 * reloading.
 */
package so.dian.powerblue.module.home.activity

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.SparseArray

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory

import so.dian.powerblue.vo.FoxAdInfo
import so.dian.powerblue.vo.Shop

class MapActivityShowShopMarkersObserver(val activity: MapActivity,
                                     private val iconSize: Int) : Observer<SparseArray<*>> {

    override fun onChanged(array: SparseArray<*>?) {
        // Key 0 may be null when there is no ad. Key 1 is cast to a non-null shop list.
        val adInfo = array!![0] as FoxAdInfo?
        @Suppress("UNCHECKED_CAST")
        val shopList = array[1] as List<Shop>
        // isEmpty treats both a missing ad and an empty URL as no ad.
        if (TextUtils.isEmpty(adInfo?.adMaterialUrl)) {
            shopList.forEach { shop ->
                activity.animRenderShopMarker(shop, activity.mDefaultIcon)
            }

        } else {
            if (activity.mIconBitmap == null) {
                // load the ad icon once (an animated one by its first frame), cache it on the
                // activity, then render the markers; a failed load renders them with the default icon
                Glide.with(activity)
                        .asBitmap()
                        .load(adInfo?.adMaterialUrl)
                        .apply(RequestOptions().override(iconSize, iconSize))
                        .into(object : SimpleTarget<Bitmap>() {
                            @SuppressLint("CheckResult")
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // The markers for this update appear only when this callback
                                // fires, after the image has loaded.
                                activity.mIconBitmap = BitmapDescriptorFactory.fromBitmap(resource)
                                shopList.forEach { shop ->
                                    activity.animRenderShopMarker(shop, activity.mIconBitmap!!)
                                }
                            }

                            // A failed load leaves mIconBitmap null, so the next update with an ad
                            // URL tries loading again.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                shopList.forEach { shop ->
                                    activity.animRenderShopMarker(shop, activity.mDefaultIcon)
                                }
                            }
                        })
            } else {
                // Rendering here is immediate with the previously decoded icon, even if the ad URL
                // has changed since it was loaded.
                shopList.forEach { shop ->
                    activity.animRenderShopMarker(shop, activity.mIconBitmap!!)
                }
            }
        }
    }
}
