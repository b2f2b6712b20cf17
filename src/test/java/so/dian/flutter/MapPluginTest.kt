/*
 * Robolectric tests for the Tencent map plug-in. Each test creates a map platform view on a plugin
 * host activity, drives it through the view's method channel and event channels, and reads the
 * result from the view's map object, its widgets or the replies. Locations come from giveFix, and
 * permission prompts are answered by hand: request code 88 serves the map view's locate calls and
 * 89 the location channel. Searches and routes are fetched over HTTP from StandinServer, whose
 * base URL is set before each test. Several tests check that a pending call gets exactly one
 * reply, however many permission results or activities follow.
 */
package so.dian.flutter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import com.pelnevex.flutter_tencentmap_base.FlutterTencentmapBasePlugin
import com.pelnevex.flutter_tencentmap_base.R
import com.pelnevex.flutter_tencentmap_base.TencentMapView
import com.pelnevex.flutter_tencentmap_base.common.HttpClient
import com.tencent.tencentmap.mapsdk.maps.StandInTencentMap
import com.tencent.tencentmap.mapsdk.maps.TextureMapView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.dian.flutter.example.PluginHostActivity
import so.dian.powerblue.giveFix
import so.dian.powerblue.waitFor
import standin.StandinServer
import java.lang.ref.WeakReference

/** The Tencent map plug-in: its platform view on plugins.dian.so/map<id>, its events, search and location channels. */
@RunWith(RobolectricTestRunner::class)
class MapPluginTest {
    private lateinit var host: PluginHostActivity

    @Before
    fun start() {
        // This is reset before each test because one test points the client at an unreachable
        // address. Any trailing slash is trimmed off the base URL.
        HttpClient.host = StandinServer.baseUrl.trimEnd('/')
        host = startHost()
    }

    /**
     * Reaches the map object inside the TextureMapView of view id. Tests use it to read markers,
     * polylines and the camera and to simulate marker clicks. If no view has that id, the !!
     * throws.
     */
    private fun map(id: Int) = host.platformViewView(id)!!.findViewById<TextureMapView>(R.id.mapView).map as StandInTencentMap

    /**
     * Each map view has its own method channel, and its event channels carry the same id suffix.
     */
    private fun mapChannel(id: Int) = "plugins.dian.so/map$id"

    /**
     * Turns "id lat lng" strings into the JSON array that the annotation calls take, with the
     * coordinates as strings. For example, annotations("a 30.2746 120.1622") gives
     * [{"id":"a","latitude":"30.2746","longitude":"120.1622"}]. An entry with fewer than three
     * parts throws.
     */
    private fun annotations(vararg idLatLng: String) = idLatLng.joinToString(",", "[", "]") {
        val (id, lat, lng) = it.split(' ')
        """{"id":"$id","latitude":"$lat","longitude":"$lng"}"""
    }

    /** Grants what the plug-in asks for and gives the device a fix at shop S003's corner of Hangzhou. */
    private fun locate(id: Int): Answer {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        giveFix(30.2660, 120.1500)
        // The location arrives asynchronously, so the helper waits until the call has a reply
        // before returning it.
        return host.call(mapChannel(id), "map#maploaction").also { a -> waitFor { a.replies > 0 } }
    }

    @Test
    fun createAppliesItsSettings() {
        // Creation parameters are JSON; here the centre window is shown with a custom title.
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", """{"showCenterWindow":true,"centerWindowTitle":"找门店"}""")
        val view = host.platformViewView(id)!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.centerWindowLl).visibility)
        assertEquals("找门店", view.findViewById<TextView>(R.id.centerWindowTitleTv).text.toString())
        val clicks = host.events("plugins.dian.so/center_window_clicked$id")
        view.findViewById<View>(R.id.centerWindowLl).performClick()
        // A tap on the centre window sends a single true on that view's click event channel.
        assertEquals(listOf(true), clicks.list)
    }

    @Test
    fun centreIndicatorShowsAndHides() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", """{"showCenterWindow":true}""")
        val view = host.platformViewView(id)!!
        host.call(mapChannel(id), "map#scontrolIndicatorHidden", mapOf("hidden" to true))
        // An earlier hidden request does not stop centerIndicator from showing the icon. With no
        // title given, the window falls back to its default title.
        host.call(mapChannel(id), "map#centerIndicator", mapOf<String, Any>())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.centerIv).visibility)
        assertEquals("搜索门店", view.findViewById<TextView>(R.id.centerWindowTitleTv).text.toString())
        // A second hidden request hides both the icon and the centre window.
        host.call(mapChannel(id), "map#scontrolIndicatorHidden", mapOf("hidden" to true))
        assertEquals(View.GONE, view.findViewById<View>(R.id.centerIv).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.centerWindowLl).visibility)
    }

    @Test
    fun annotationsAreAddedDiffedByIdAndCleared() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        val deselected = host.events("plugins.dian.so/map_deselectAnnotation$id")
        host.call(mapChannel(id), "marker#addMapAnnotations", mapOf("markerOptionsList" to annotations("a 30.2746 120.1622", "b 30.279 120.164"), "clear" to true))
        assertEquals(3, map(id).markers.size) // the user's marker and two
        host.call(mapChannel(id), "marker#addMapAnnotations", mapOf("markerOptionsList" to annotations("b 30.279 120.164", "c 30.266 120.15"), "clear" to true))
        // Re-adding with clear keeps b, drops a and puts c after the kept marker. The user's
        // marker stays first at latitude 0.0 because no location has been given.
        assertEquals(listOf(0.0, 30.279, 30.266), map(id).markers.map { it.position.latitude })
        val cleared = host.call(mapChannel(id), "marker#clear")
        // Clearing answers true, leaves only the user's marker and sends one empty-object deselect
        // event.
        assertEquals(true, cleared.value)
        assertEquals(1, map(id).markers.size)
        assertEquals(listOf("{}"), deselected.list)
    }

    @Test
    fun addMarkersShowsEachShopWithTheIconOfItsKind() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        // The Dart app's asset bundle holds the icons; the APK's one image stands in for all of them.
        val assets = FlutterPlugin.FlutterPluginBinding(host, host.messenger, host.platformViewRegistry, FlutterPlugin.FlutterAssets { "icon_navigation.png" })
        // The plug-in receives this binding through its shared weak reference before the markers
        // are added.
        FlutterTencentmapBasePlugin.Instances.flutterPluginBindingWeak = WeakReference(assets)
        val icons = """{"pinIcon":"pin.png","pinBatteryIcon":"battery.png","redPacketIcon":"red.png"}"""
        val shops = """[{"item":{"id":"S001","latitude":"30.2746","longitude":"120.1622","shopDeviceType":3,"redPacketType":"LOAN"},"iconItem":$icons},
            {"item":{"id":"S002","latitude":"30.279","longitude":"120.164","shopDeviceType":1},"iconItem":$icons},
            {"item":{"id":"S009","latitude":"30.28","longitude":"120.17","shopDeviceType":9},"iconItem":$icons}]"""
        host.call(mapChannel(id), "marker#addMarkers", mapOf("markerOptionsList" to shops, "clear" to true))
        // Shops of device type 3 and 1 get markers but type 9 gets none, so three shops give two
        // markers after the user's.
        assertEquals(listOf(0.0, 30.2746, 30.279), map(id).markers.map { it.position.latitude })
        val clicked = host.events("plugins.dian.so/map_clicked$id")
        map(id).performMarkerClick(map(id).markers[2])
        // markers[2] belongs to S002, and its click event carries that shop's item JSON.
        assertTrue(clicked.list.single().toString().contains("\"id\":\"S002\""))
    }

    @Test
    fun setCenterCoordinateMovesTheCameraAtTheSetZoom() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", """{"zoomLevel":16}""")
        host.call(mapChannel(id), "map#setCenterCoordinate", mapOf("latitude" to 30.2746, "longitude" to 120.1622))
        val camera = map(id).cameraPosition
        assertEquals(30.2746, camera.target.latitude, 1e-9)
        assertEquals(120.1622, camera.target.longitude, 1e-9)
        // The zoom comes from the creation parameters, not from the call.
        assertEquals(16f, camera.zoom)
    }

    @Test
    fun markerClickSelectsAndDeselectsAnAnnotation() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        val clicked = host.events("plugins.dian.so/map_clicked$id")
        val deselected = host.events("plugins.dian.so/map_deselectAnnotation$id")
        host.call(mapChannel(id), "marker#addMapAnnotations", mapOf("markerOptionsList" to annotations("a 30.2746 120.1622"), "clear" to true))
        val marker = map(id).markers.last()
        map(id).performMarkerClick(marker)
        // Selecting sends the annotation as a one-element JSON array, with the coordinates still
        // as strings.
        assertEquals(listOf("""[{"id":"a","latitude":"30.2746","longitude":"120.1622"}]"""), clicked.list)
        // Clicking the selected marker again deselects it and sends an empty object.
        map(id).performMarkerClick(marker)
        assertEquals(listOf("{}"), deselected.list)
    }

    @Test
    fun locatingThenMovingTheMapSendsTheNewCentre() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", """{"distance":500}""")
        val region = host.events("plugins.dian.so/map_region_didChange$id")
        val located = locate(id)
        // Right after locating, the centre equals the user's position and the camera has moved
        // there.
        assertEquals(mapOf("userLatitude" to 30.266, "userLongitude" to 120.15, "latitude" to 30.266, "longitude" to 120.15), located.value)
        assertEquals(30.266, map(id).cameraPosition.target.latitude, 1e-9)
        host.call(mapChannel(id), "map#setCenterCoordinate", mapOf("latitude" to 30.2662, "longitude" to 120.1501)) // ~25 m
        // A move of about 25 m stays within the distance of 500 given at creation, so no region
        // event is sent.
        assertEquals(0, region.list.size)
        host.call(mapChannel(id), "map#setCenterCoordinate", mapOf("latitude" to 30.2790, "longitude" to 120.1640))
        // A move of roughly 2 km passes that distance. The event keeps the user's position and
        // reports the new centre.
        assertEquals(listOf("""{"userLatitude":30.266,"userLongitude":120.15,"latitude":30.279,"longitude":120.164}"""), region.list)
    }

    @Test
    fun selectingAnAnnotationDrawsTheWalkingRouteFromTheUser() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", """{"showAnnotationWindow":true}""")
        // The user's located position is the start of the route.
        locate(id)
        host.call(mapChannel(id), "marker#addMapAnnotations", mapOf("markerOptionsList" to annotations("a 30.2746 120.1622"), "clear" to true))
        val marker = map(id).markers.last()
        map(id).performMarkerClick(marker)
        // The route is fetched and drawn asynchronously.
        waitFor { map(id).polylines.isNotEmpty() }
        val centre = map(id).cameraPosition.target // the camera fits the decoded route 30.266,120.15 .. 30.2746,120.1622
        // Fitting the route centres the camera on its midpoint: (30.266 + 30.2746) / 2 = 30.2703
        // and (120.15 + 120.1622) / 2 = 120.1561.
        assertEquals(30.2703, centre.latitude, 1e-4)
        assertEquals(120.1561, centre.longitude, 1e-4)
        assertEquals(1, map(id).polylines.size)
        // The marker's snippet has the form digits, m, slash, digits.
        assertTrue(marker.snippet!!.matches(Regex("\\d+m/\\d+")))
    }

    @Test
    fun searchesAnswerFromTheWebService() {
        host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        val search = "plugins.dian.so/map_search"
        val bound = host.call(search, "map_search#searchPoiBound", mapOf("latitude" to 30.2746, "longitude" to 120.1622, "getPoi" to true))
        val keyword = host.call(search, "map_search#searchPoiKeyWord", mapOf("region" to "杭州市", "keyWord" to "KTV"))
        val boundary = host.call(search, "map_search#searchBoundary", mapOf("boundaryCity" to "杭州市", "keyWord" to "火锅"))
        val nearby = host.call(search, "map_search#searchNearby", mapOf("userLatitude" to 30.2746, "userLongitude" to 120.1622, "radius" to 300, "keyWord" to "咖啡"))
        // Each search replies asynchronously, so all four are awaited before any field is checked.
        waitFor { listOf(bound, keyword, boundary, nearby).all { it.replies > 0 } }
        assertEquals("杭州市", bound.map["city"])
        @Suppress("UNCHECKED_CAST") fun first(a: Answer) = (a.map["poiList"] as List<Map<String, Any?>>).first()
        // The first POI of the bound search lies at distance 0.0 from the given point.
        assertEquals(0.0, first(bound)["distance"])
        assertEquals("武林KTV", first(keyword)["title"])
        assertEquals("南山路火锅店", first(boundary)["title"])
        assertEquals("杭州市", first(boundary)["city"])
        assertEquals("湖滨银泰咖啡馆", first(nearby)["title"])
        assertEquals("浙江省", first(nearby)["province"])
    }

    @Test
    fun externalAccessWithNoMapAppOpensTheWebRoute() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        val answer = host.call("plugins.dian.so/map_access_external", "map_external#access",
                mapOf("userLatitude" to 30.266, "userLongitude" to 120.15, "endLatitude" to 30.2746, "endLongitude" to 120.1622, "endTitle" to "湖滨银泰咖啡馆"))
        // The navigation choices are rows in the map view's popup; with no map app installed, the
        // web route row comes first.
        val rows = (host.platformView(id) as TencentMapView).popupWindow!!.contentView.findViewById<LinearLayout>(R.id.mapNavigationContent)
        assertEquals("腾讯网页版地图", (rows.getChildAt(0) as TextView).text.toString())
        rows.getChildAt(0).performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Choosing it opens an ACTION_VIEW link whose tocoord is the end point as
        // latitude,longitude.
        assertTrue(opened.dataString!!.contains("tocoord=30.2746,120.1622"))
        // After a row is chosen, the call answers false.
        assertEquals(false, answer.value)
    }

    @Test
    fun locationChannelAnswersTheFixOrZerosWhenDenied() {
        val channel = "plugins.dian.so/tencent_map_location"
        val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val denied = host.call(channel, "tencent_map#location")
        // The location channel's request uses code 89 and covers three permissions, hence three
        // denial results.
        host.onRequestPermissionsResult(89, perms, IntArray(3) { PackageManager.PERMISSION_DENIED })
        // A denial answers with integer zeros rather than 0.0, and locationAuthorize false.
        assertEquals(mapOf("latitude" to 0, "longitude" to 0, "locationAuthorize" to false), denied.value)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        giveFix(30.2746, 120.1622)
        val granted = host.call(channel, "tencent_map#location")
        waitFor { granted.replies > 0 }
        // With the permissions granted and a position set, the reply arrives asynchronously with
        // that position and locationAuthorize true.
        assertEquals(mapOf("latitude" to 30.2746, "longitude" to 120.1622, "locationAuthorize" to true), granted.value)
        // An unknown method gets the not-implemented reply.
        assertTrue(host.call(channel, "tencent_map#nothing").notImplemented)
    }

    @Test
    fun aReopenedHostIsTheOneAskedForLocation() {
        val closed = Robolectric.buildActivity(PluginHostActivity::class.java).setup()
        // The first activity opens a map view and calls it, and is then destroyed.
        closed.get().createPlatformView("plugins.dian.so/tencentMapView", "{}").let { closed.get().call(mapChannel(it), "map#setCenterCoordinate") }
        closed.pause().stop().destroy()
        host = startHost()
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        giveFix(30.266, 120.15)
        val answer = host.call(mapChannel(id), "map#maploaction")
        // The location request goes to the new host with code 88, not to the destroyed activity.
        assertEquals(88, shadowOf(host).lastRequestedPermission?.requestCode)
        host.onRequestPermissionsResult(88, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { answer.replies > 0 }
        assertEquals(30.266, answer.map["userLatitude"])
    }

    @Test
    fun grantingTheScannersCameraLeavesTheLocatedMapAlone() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        val located = locate(id)
        host.createPlatformView("plugins.flutter.dian.so/scan")
        // The scanner's camera request is answered with whatever code it was made with.
        host.onRequestPermissionsResult(shadowOf(host).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(android.os.Looper.getMainLooper()).idle() // a second answer to the map's call would throw here
        // The map's locate call keeps its single reply.
        assertEquals(1, located.replies)
    }

    /**
     * The three permissions that the location requests cover; the denial arrays below have one
     * entry per permission.
     */
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun setCenterCoordinateIsAnswered() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        // A recentre call replies exactly once.
        assertEquals(1, host.call(mapChannel(id), "map#setCenterCoordinate", mapOf("latitude" to 30.2746, "longitude" to 120.1622)).replies)
    }

    @Test
    fun locatingNeedsNoStorageWriteWhereAndroidNeverGrantsIt() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        // Only phone state is granted and storage write is not, yet every locate path must still
        // reply.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        giveFix(30.266, 120.15)
        val located = host.call(mapChannel(id), "map#maploaction")
        val recentred = host.call(mapChannel(id), "map#resetCenter")
        val channel = host.call("plugins.dian.so/tencent_map_location", "tencent_map#location")
        waitFor(5) { listOf(located, recentred, channel).all { it.replies > 0 } }
        assertEquals(30.266, located.map["userLatitude"])
        assertEquals(30.266, recentred.map["userLatitude"])
        assertEquals(true, channel.map["locationAuthorize"])
    }

    @Test
    fun deniedLocationAnswersTheMapsCallWithNoFix() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        val located = host.call(mapChannel(id), "map#maploaction")
        host.onRequestPermissionsResult(88, locationPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        val recentred = host.call(mapChannel(id), "map#resetCenter")
        host.onRequestPermissionsResult(88, locationPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        // Each denial answers its own call with userLatitude 0 and nothing else.
        assertEquals(mapOf("userLatitude" to 0), located.value)
        assertEquals(mapOf("userLatitude" to 0), recentred.value)
        // The second denial does not reach the first call again.
        assertEquals(1, located.replies)
    }

    @Test
    fun aLocationChannelCallIsAnsweredOnce() {
        val channel = "plugins.dian.so/tencent_map_location"
        val first = host.call(channel, "tencent_map#location")
        val second = host.call(channel, "tencent_map#location") // while the first one's request is pending
        host.onRequestPermissionsResult(89, locationPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        host.onRequestPermissionsResult(89, locationPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED }) // a later call's
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Once the main looper drains, each call has exactly one reply.
        assertEquals(listOf(1, 1), listOf(first.replies, second.replies))
    }

    @Test
    fun anActivityRecreatedForAConfigChangeIsTheOneAskedForLocation() {
        val recreated = startHost()
        // The recreated host's own plug-ins are detached, so only the original engine's plug-ins
        // answer to it.
        recreated.plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivity() } // one engine's plug-ins move to it
        val plugin = host.plugins.filterIsInstance<FlutterTencentmapBasePlugin>().single()
        plugin.onDetachedFromActivityForConfigChanges()
        // The plug-in moves to the recreated activity the same way it would on a configuration
        // change.
        plugin.onReattachedToActivityForConfigChanges(recreated.activityPluginBinding)
        val answer = host.call("plugins.dian.so/tencent_map_location", "tencent_map#location")
        // The request is made on the recreated activity, with the location channel's code 89.
        assertEquals(89, shadowOf(recreated).lastRequestedPermission?.requestCode)
        recreated.onRequestPermissionsResult(89, locationPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals(false, answer.map["locationAuthorize"])
    }

    @Test
    fun searchesAnswerAnErrorWhenTheWebServiceCannotBeReached() {
        host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        HttpClient.host = "http://127.0.0.1:1" // nothing listens there
        val search = "plugins.dian.so/map_search"
        val answers = listOf(
                host.call(search, "map_search#searchPoiBound", mapOf("latitude" to 30.2746, "longitude" to 120.1622, "getPoi" to true)),
                host.call(search, "map_search#searchPoiKeyWord", mapOf("region" to "杭州市", "keyWord" to "KTV")),
                host.call(search, "map_search#searchBoundary", mapOf("boundaryCity" to "杭州市", "keyWord" to "火锅")),
                host.call(search, "map_search#searchNearby", mapOf("userLatitude" to 30.2746, "userLongitude" to 120.1622, "keyWord" to "咖啡")))
        waitFor { answers.all { it.replies > 0 } }
        // With the server unreachable, each call gets an error whose code starts with
        // NETWORK_ERROR.
        answers.forEach { assertTrue(it.error!!.startsWith("NETWORK_ERROR")) }
        // This restores the host for the rest of the test. @Before sets it again for the next
        // test, so a failed assertion above does not leak the bad address.
        HttpClient.host = StandinServer.baseUrl.trimEnd('/')
    }

    @Test
    fun closingTheNavigationPopupWithoutChoosingAnswersNull() {
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        val answer = host.call("plugins.dian.so/map_access_external", "map_external#access",
                mapOf("endLatitude" to 30.2746, "endLongitude" to 120.1622, "endTitle" to "湖滨银泰咖啡馆"))
        val popup = (host.platformView(id) as TencentMapView).popupWindow!!
        // Clicking the popup's content view closes it without choosing a row.
        popup.contentView.performClick()
        assertFalse(popup.isShowing)
        assertEquals(1, answer.replies)
        // Closing without a choice answers once, with null.
        assertEquals(null, answer.value)
    }

    @Test
    fun aDisposedMapViewLeavesTheHostAlone() {
        // The lifecycle observer count before the view exists, to compare with after disposal.
        val observers = (host.lifecycle as LifecycleRegistry).observerCount
        val id = host.createPlatformView("plugins.dian.so/tencentMapView", "{}")
        val disposed = map(id)
        host.disposePlatformView(id)
        // Disposing removes whatever lifecycle observers the view added.
        assertEquals(observers, (host.lifecycle as LifecycleRegistry).observerCount)
        giveFix(30.266, 120.15)
        // A location grant with the map's code 88 that arrives after disposal must not reach the
        // disposed view.
        host.onRequestPermissionsResult(88, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // No marker, not even the user's, is added to the disposed map.
        assertEquals(0, disposed.markers.size)
    }
}
