package so.dian.powerblue.module.home.activity

import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener

class MapActivityAnimSelectMarkerClosure : AnimationListener {

    override fun onAnimationEnd() {

    }

    override fun onAnimationStart() {

    }
}
