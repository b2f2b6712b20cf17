package so.dian.powerblue

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.StandInTencentMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import so.dian.framework.user.UserManager
import so.dian.powerblue.module.home.view.MapTopChargeView

/**
 * The README's start command (not a test of its own: surefire runs it only when named with -Dtest=AppStart).
 * Starts the stand-in server (StandInApp), gives the device a fix in the stand-in's city, with the user signed in
 * earlier, starts the launcher, follows the splash to the map and prints what the map shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        giveFix(30.2746, 120.1622)
        // signed in earlier as the stand-in's user 10002, who has a power bank out
        UserManager.instance.userInfo.userToken = "tok-10002"
        val map = startAtMap()
        val tencentMap = map.findViewById<MapView>(R.id.tencentMap).map as StandInTencentMap
        try {
            waitFor { map.mapViewModel.shopListLiveData?.value != null }
        } catch (e: AssertionError) {
            println("map: no shops arrived")
        }
        val shops = map.mapViewModel.shopListLiveData?.value.orEmpty()
        try {
            waitFor { tencentMap.getMarkers().size > shops.count { it.shopDeviceType != 0 } }
        } catch (e: AssertionError) {
            println("map: not every shop got its marker")
        }
        val target = tencentMap.cameraPosition.target
        println("map: centred at ${target.latitude},${target.longitude}; ${tencentMap.getMarkers().size} markers")
        shops.forEach { println("  shop ${it.id} ${it.shopName} (${it.latitude},${it.longitude})") }
        val bar = map.findViewById<MapTopChargeView>(R.id.mapTopChargeView)
        try {
            waitFor { texts(bar).isNotEmpty() }
        } catch (e: AssertionError) {
        }
        println("charging bar: " + if (texts(bar).isNotEmpty()) "shown: " + texts(bar).joinToString(" ") else "hidden")
    }

    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
