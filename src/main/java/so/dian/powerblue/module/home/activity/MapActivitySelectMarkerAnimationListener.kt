/*
 * Map marker AnimationListener whose start and end callbacks do nothing.
 */
package so.dian.powerblue.module.home.activity

import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener

class MapActivitySelectMarkerAnimationListener : AnimationListener {

    override fun onAnimationEnd() {

    }

    override fun onAnimationStart() {

    }
}
