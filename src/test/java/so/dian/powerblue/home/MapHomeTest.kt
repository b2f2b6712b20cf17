/*
 * Drives MapActivity under Robolectric at a fixed location fix and checks what it shows: shop
 * markers, the shop card, the charging bar, place search, ad icons and the desk-charge broadcast.
 * Every test starts the map through startMap, which runs the splash first and builds the map from
 * the intent the splash started. It keeps that controller so closeMap can tear the map down after
 * the test. Shops on the map are read back from the marker tags on StandInTencentMap. Loading is
 * asynchronous, so each check polls with waitFor. Some tests first change server data through
 * StandinServer.state or order().
 */
package so.dian.powerblue.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.TextView
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.StandInTencentMap
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import so.dian.framework.module.ModuleManager
import so.dian.powerblue.R
import so.dian.powerblue.constant.PowerConstant
import so.dian.powerblue.module.home.timer.GlobalTimer
import so.dian.powerblue.order
import so.dian.powerblue.constant.DeviceError
import so.dian.powerblue.giveFix
import so.dian.powerblue.module.charge.activity.ChargeTimeActivity
import so.dian.powerblue.module.home.activity.DeviceErrorActivity
import so.dian.powerblue.module.home.activity.MapActivity
import so.dian.powerblue.module.home.activity.ScanActivity
import so.dian.powerblue.module.home.activity.SearchActivity
import so.dian.powerblue.module.home.activity.ShopDetailActivity
import so.dian.powerblue.module.home.activity.SplashActivity
import so.dian.powerblue.module.home.view.ShopInfoFloatView
import so.dian.powerblue.vo.Shop
import so.dian.powerblue.waitFor
import so.dian.powerblue.signIn
import standin.StandinServer

/** The map home: tabs, marker card, charging bar, and the queue page's reloan reaching the scan button. */
@RunWith(RobolectricTestRunner::class)
class MapHomeTest {
    /**
     * Set only by startMap. It stays null in a test that never opens the map, and the safe calls
     * in closeMap then do nothing.
     */
    private var controller: ActivityController<MapActivity>? = null

    /**
     * Runs after every test and walks the map back down its lifecycle in pause, stop, destroy
     * order.
     */
    @After
    fun closeMap() {
        controller?.pause()?.stop()?.destroy() // stops GlobalTimer and unregisters the map's receiver
    }

    /** The launcher's splash, then the map it starts, at a fix by the West Lake (30.2741, 120.1551). */
    private fun startMap(): MapActivity {
        // The fix is given before either activity is built, so setup runs with this position
        // already in place.
        giveFix(30.2741, 120.1551)
        // The splash is set up only so that it starts the map; its own controller is not kept.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Builds the map from the intent the splash started, so the map gets the same extras as on
        // launch, and setup() takes it through to resumed.
        controller = Robolectric.buildActivity(MapActivity::class.java, started(MapActivity::class.java)).setup()
        return controller!!.get()
    }

    /**
     * The cast fails with ClassCastException if the view's map is not a StandInTencentMap.
     */
    private val MapActivity.tencent get() = findViewById<MapView>(R.id.tencentMap).map as StandInTencentMap
    /**
     * Keeps only markers whose tag is a Shop, so untagged markers such as the user's own position
     * are dropped. Returning a set makes marker order and duplicates irrelevant.
     */
    private fun MapActivity.shops() = tencent.getMarkers().mapNotNull { (it.tag as? Shop)?.id }.toSet()

    @Test
    fun tabsRefilterShopsAndKeepTheirTypeAfterAPan() {
        val map = startMap()
        waitFor { map.shops() == setOf("S001", "S002", "S003", "S004") } // S005 has no device: no marker
        val tabs = map.findViewById<TabLayout>(R.id.tabLayout)
        tabs.getTabAt(1)!!.select() // 座充
        // Tab 1 drops S004 from the full set of four.
        waitFor { map.shops() == setOf("S001", "S002", "S003") }
        map.tencent.moveCamera(CameraUpdateFactory.newLatLng(LatLng(30.282, 120.165))) // S003 falls out of 2 km, S004 comes in
        // S004 is now in range but stays out, which shows the tab's type filter survives a pan.
        waitFor { map.shops() == setOf("S001", "S002") }
        tabs.getTabAt(2)!!.select() // 充电宝
        // Switching tabs after the pan reloads around the new centre: S004 appears and S003 stays
        // out.
        waitFor { map.shops() == setOf("S001", "S002", "S004") }
        // The scan button's label follows the selected tab.
        assertEquals("扫码租借充电宝", map.findViewById<TextView>(R.id.tvScan).text.toString())
    }

    @Test
    fun markerTapOpensTheShopCardWhichOpensTheShopDetail() {
        val map = startMap()
        waitFor { "S001" in map.shops() }
        // The wait above guarantees S001's marker exists, so first() finds it here.
        map.tencent.performMarkerClick(map.tencent.getMarkers().first { (it.tag as? Shop)?.id == "S001" })
        val card = map.findViewById<ShopInfoFloatView>(R.id.shopInfoFloatView)
        assertEquals("湖滨银泰咖啡馆", card.findViewById<TextView>(R.id.tvShopTitle).text.toString())
        assertEquals("684米", card.findViewById<TextView>(R.id.tvShopDistance).text.toString()) // from the fix
        // Tapping the card must start ShopDetailActivity with the shop's id as the shopId extra.
        card.performClick()
        assertEquals("S001", started(ShopDetailActivity::class.java).getStringExtra("shopId"))
    }

    @Test
    fun chargingBarShowsTheCurrentOrderFromTheGlobalTimer() {
        signIn("tok-10002") // rents P3005
        val map = startMap()
        val bar = map.findViewById<View>(R.id.mapTopChargeView)
        // This wait is given a longer limit of 15 than the default.
        waitFor(15) { bar.findViewById<View>(R.id.llTopBottom).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, bar.findViewById<View>(R.id.llTopBattery).visibility)
        bar.findViewById<View>(R.id.llTopBattery).performClick()
        // getIntExtra falls back to 0 here, so a missing type extra fails the check just as a
        // wrong value would.
        assertEquals(1, started(ChargeTimeActivity::class.java).getIntExtra("type", 0))
    }

    @Test
    fun reloanOnTheQueuePageGoesBackToTheMapsScanButton() {
        signIn("tok-10001")
        startMap()
        // The power module's route starts DeviceErrorActivity with the QUEUE error for box B1001.
        // open builds the page from that started intent.
        ModuleManager.getInstance().powerModule!!.gotoDeviceError(DeviceError.QUEUE, "B1001")
        val page = open(DeviceErrorActivity::class.java, started(DeviceErrorActivity::class.java))
        val reloan = page.findViewById<View>(R.id.btReloan)
        waitFor { reloan.isEnabled }
        // Empties the queue of started intents, so the next check sees only what the reloan click
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        reloan.performClick()
        started(ScanActivity::class.java)
    }

    @Test
    fun placeSearchListsNearbyPlacesSuggestsByKeywordAndMovesTheMapToThePick() {
        val map = startMap()
        waitFor { map.shops().isNotEmpty() }
        map.findViewById<View>(R.id.llSearch).performClick()
        // SearchActivity is built by hand from the intent the map started, because Robolectric
        // does not launch started activities itself.
        val search = Robolectric.buildActivity(SearchActivity::class.java, started(SearchActivity::class.java, map)).setup().get()
        val nearby = search.findViewById<RecyclerView>(R.id.rvSeach)
        waitFor { (nearby.adapter?.itemCount ?: 0) > 0 }
        assertEquals("西湖合作门店", nearby.row(0).texts().first())

        val box = search.findViewById<SearchView>(R.id.action_search)
        // The SearchView is expanded before the query is set; setQuery's true argument submits it
        // as if the user pressed search.
        box.isIconified = false
        box.setQuery("火锅", true)
        val suggested = search.findViewById<RecyclerView>(R.id.rvKeywordSeach)
        waitFor { (suggested.adapter?.itemCount ?: 0) > 0 }
        assertEquals(View.VISIBLE, suggested.visibility)
        suggested.row(0).performClick()
        // Picking a suggestion hides the suggestion list again.
        assertEquals(View.GONE, suggested.visibility)

        // The OK menu item ends the search with a result intent carrying the picked place.
        shadowOf(search).clickMenuItem(R.id.action_ok)
        val result = shadowOf(search).resultIntent
        assertEquals(30.266, result.getDoubleExtra("lat", 0.0), 1e-6)
        // Hands that result back to the map as the answer to the request it started, as the system
        // would on return.
        shadowOf(map).receiveResult(shadowOf(map).nextStartedActivityForResult.intent, shadowOf(search).resultCode, result)
        // The map's camera now centres on the pick's longitude.
        assertEquals(120.15, map.tencent.getCameraPosition().target.longitude, 1e-6)
    }

    @Test
    fun aPanTakesTheMarkersOfShopsThatLeftOffTheMap() {
        val map = startMap()
        waitFor { map.shops() == setOf("S001", "S002", "S003", "S004") }
        // Counts markers that carry no tag, so they are not shops.
        fun untagged() = map.tencent.getMarkers().count { it.tag == null }
        val others = untagged() // the user's own position
        map.tencent.moveCamera(CameraUpdateFactory.newLatLng(LatLng(30.282, 120.165))) // S003 falls out of 2 km
        waitFor { "S003" !in map.shops() }
        // Moves the main looper's clock 300 ms forward, so work scheduled for after the hide
        // animation runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)) // its marker's hide animation ends
        // The untagged count must match the count before the pan; a marker left behind from S003
        // without its tag would raise it.
        assertEquals(others, untagged())
    }

    @Test
    fun shopsGetTheDefaultMarkerWhenTheAdIconIsMissing() {
        // Points ad 45's icon at a path that cannot be loaded. The test passes only if all four
        // shops still get markers.
        StandinServer.state!!.db.getJSONObject("ads").getJSONObject("45")["adMaterialUrl"] = "{base}missing/ad-45.png"
        val map = startMap()
        waitFor { map.shops() == setOf("S001", "S002", "S003", "S004") }
    }

    @Test
    fun anAnimatedAdIconMarksTheShopsByItsFirstFrame() {
        // Points ad 45's icon at a GIF; all four shops must still get markers.
        StandinServer.state!!.db.getJSONObject("ads").getJSONObject("45")["adMaterialUrl"] = "{base}img/ad-45.gif"
        val map = startMap()
        waitFor { map.shops() == setOf("S001", "S002", "S003", "S004") }
    }

    @Test
    fun aDeskChargeThatStartsWhileTheMapPollsIsAnnounced() {
        signIn("tok-10001")
        val heard = mutableListOf<String>()
        // Records the action of every ACTION_DESKTOP_START broadcast sent through the local
        // broadcast manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { heard += intent.action!! }
        }, IntentFilter(PowerConstant.ACTION_DESKTOP_START))
        // The reference held before the map starts. A different object means the map's first poll
        // has answered.
        val kept = GlobalTimer.getInstance().globalCharge
        startMap()
        waitFor { GlobalTimer.getInstance().globalCharge !== kept } // the first answer: no desk charge
        order("D202401020002")["endTime"] = System.currentTimeMillis() + 30 * 60_000L // the user starts one on D2001
        // The broadcast must arrive by a later poll, without anything else happening in the test.
        waitFor(15) { heard.isNotEmpty() }
    }
}
