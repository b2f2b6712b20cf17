package so.dian.powerblue

import android.content.pm.PackageManager
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.StandInTencentMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: the launcher's splash hands over to the map, which centres on the fix and draws the shops. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashLeadsToMapWithShopsNearTheFix() {
        giveFix(30.2746, 120.1622)
        val map = startAtMap()
        val tencentMap = map.findViewById<MapView>(R.id.tencentMap).map as StandInTencentMap
        // the stand-in's shops S001..S004 lie within 2 km of the fix and have devices; S006 (Shanghai) is far
        val nearShops = setOf(30.2746 to 120.1622, 30.279 to 120.164, 30.266 to 120.15, 30.285 to 120.165)
        waitFor { tencentMap.getMarkers().map { it.position.latitude to it.position.longitude }.containsAll(nearShops) }
        assertTrue(tencentMap.getMarkers().none { it.position.latitude > 31 })
        assertEquals(30.2746, tencentMap.cameraPosition.target.latitude, 1e-3)
    }

    @Test
    fun mapWithLocationDeniedDrawsNoShops() {
        val map = startAtMap()
        val request = shadowOf(map).lastRequestedPermission
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val tencentMap = map.findViewById<MapView>(R.id.tencentMap).map as StandInTencentMap
        val camera = tencentMap.cameraPosition.target
        repeat(20) { waitFor { true }; Thread.sleep(25) }
        assertTrue(tencentMap.getMarkers().isEmpty())
        assertEquals(camera, tencentMap.cameraPosition.target)
    }
}
