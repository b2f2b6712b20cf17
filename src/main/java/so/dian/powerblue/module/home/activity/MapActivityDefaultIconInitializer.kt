/*
 * Zero-argument function object that builds a map marker BitmapDescriptor from the ic_marker_ad
 * mipmap each time it is invoked.
 */
package so.dian.powerblue.module.home.activity

import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory

import so.dian.powerblue.R

object MapActivityDefaultIconInitializer : () -> BitmapDescriptor {

    override fun invoke(): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_ad)
    }

}
