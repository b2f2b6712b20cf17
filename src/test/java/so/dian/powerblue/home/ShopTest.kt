/*
 * Exercises ShopListActivity and ShopDetailActivity, each reached through a power module route and
 * built with open from the intent that route started. The list extension finds the
 * RecyclerListModelView placed as the first child of flContent, and ids() reads the shop ids from
 * its data list. The tests cover paging, the two-level filter, a keyword search, the empty view
 * for a point far from all shops, the detail's fields and navigation chooser, metre formatting,
 * and a pull-to-refresh after the list is detached and put back. Every load is asynchronous, so
 * each check waits with waitFor.
 */
package so.dian.powerblue.home

import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import so.dian.framework.activity.WebActivity
import so.dian.framework.module.ModuleManager
import so.dian.framework.recyclerview.RecyclerListModelView
import so.dian.powerblue.R
import so.dian.powerblue.module.common.activity.ToolbarWebActivity
import so.dian.powerblue.module.home.activity.ShopDetailActivity
import so.dian.powerblue.module.home.activity.ShopListActivity
import so.dian.powerblue.module.home.view.FilterBar
import so.dian.powerblue.module.home.view.SearchBar
import so.dian.powerblue.vo.Shop
import so.dian.powerblue.waitFor

/** The shop list (paged, keyword, two-level filter, empty) and the shop detail. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {

    /**
     * The same point is passed for both coordinate pairs that openShopList takes.
     */
    private fun openList(lat: Double, lng: Double): ShopListActivity {
        ModuleManager.getInstance().powerModule!!.openShopList(lat, lng, lat, lng)
        return open(ShopListActivity::class.java, started(ShopListActivity::class.java))
    }

    /**
     * The unchecked cast assumes flContent's first child is the list view; any other first child
     * fails with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private val ShopListActivity.list get() = findViewById<FrameLayout>(R.id.flContent).getChildAt(0) as RecyclerListModelView<Shop, *>
    /**
     * A set, so row order does not matter.
     */
    private fun ShopListActivity.ids() = list.dataList.map { it.id }.toSet()


    @Test
    fun shopListPagesFiltersSearchesAndOpensADetail() {
        val page = openList(30.2741, 120.1551)
        waitFor { page.list.dataList.isNotEmpty() }
        assertEquals(setOf("S001", "S002", "S003", "S004", "S005"), page.ids())
        val bar = page.findViewById<FilterBar>(R.id.filterBar)
        val top = bar.findViewById<LinearLayout>(R.id.llFilterTop)
        // Only texts longer than one character are compared, so single-character texts in the bar
        // are ignored.
        assertEquals(listOf("设备类型", "商户类型"), top.texts().filter { it.length > 1 })

        // 商户类型 > 餐饮 > 咖啡: the two levels go into the request
        top.getChildAt(1).performClick()
        val pop = bar.findViewById<View>(R.id.rlFilterFeature)
        // Row 1 of the left column picks the first level, and row 1 of the right column then picks
        // the second.
        pop.findViewById<RecyclerView>(R.id.rvLeft).row(1).performClick()
        pop.findViewById<RecyclerView>(R.id.rvRight).row(1).performClick()
        // Choosing the second level closes the filter popup.
        assertEquals(View.GONE, pop.visibility)
        waitFor { page.ids() == setOf("S001") }

        val search = page.findViewById<SearchBar>(R.id.searchBar).editor
        search.setText("银泰")
        // Sends the keyboard's search action, as if the user pressed search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The shop set is already {S001} after the filter, so the check also requires the view
        // model's keyword. Otherwise the old filter result would pass it.
        waitFor { page.ids() == setOf("S001") && page.viewModel!!.keywordLiveData.value == "银泰" }

        // first<RecyclerView>() finds the recycler inside the list view. Row 0 is S001, the only
        // shop left.
        page.list.first<RecyclerView>()!!.row(0).performClick()
        assertEquals("S001", started(ShopDetailActivity::class.java).getStringExtra("shopId"))
    }

    @Test
    fun shopListFarFromShopsShowsTheEmptyView() {
        // A point with no shops within reach.
        val page = openList(30.0, 119.0)
        val rv = page.list.first<RecyclerView>()!!
        // The empty view is a row in the adapter, so itemCount is above zero even though the data
        // list is empty.
        waitFor { rv.adapter!!.itemCount > 0 && "附近无可充电设备" in rv.row(0).texts() }
        assertTrue(page.list.dataList.isEmpty())
    }

    @Test
    fun shopDetailShowsTheServersFieldsHowToReturnAndTheWebRoute() {
        ModuleManager.getInstance().powerModule!!.gotoShopDetail("S001", 30.2741, 120.1551)
        val page = open(ShopDetailActivity::class.java, started(ShopDetailActivity::class.java))
        val title = page.findViewById<TextView>(R.id.tvShopTitle)
        waitFor { title.text == "湖滨银泰咖啡馆" }
        // The detail shows the borrow count, return count and opening hours exactly as the server
        // sent them.
        assertEquals("可借4台", page.findViewById<TextView>(R.id.tvBorrow).text.toString())
        assertEquals("可还2台", page.findViewById<TextView>(R.id.tvReturn).text.toString())
        assertEquals("10:00-22:00", page.findViewById<TextView>(R.id.tvTime).text.toString())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rlDesktop).visibility)

        page.findViewById<View>(R.id.llHowReturn).performClick()
        // The "how to return" link opens a web page whose URL ends with common/giveback.
        assertTrue(started(ToolbarWebActivity::class.java).getStringExtra("url")!!.endsWith("common/giveback"))

        page.findViewById<View>(R.id.llNavigation).performClick() // no map app here: only the web map
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // The chooser has one entry, the web map.
        assertEquals(1, chooser.listView.adapter.count)
        chooser.listView.performItemClick(null, 0, 0)
        val url = started(WebActivity::class.java).getStringExtra("url")!!
        // The route URL carries S001's coordinates as its destination.
        assertTrue(url, url.contains("routeplan") && url.contains("tocoord=30.2746,120.1622"))
    }

    /** A shop a few metres away shows its distance in metres. */
    @Test
    fun aShopAFewMetresAwayShowsMetres() {
        // Opens S005 from a point a few metres from the shop.
        ModuleManager.getInstance().powerModule!!.gotoShopDetail("S005", 30.27415, 120.1551)
        val page = open(ShopDetailActivity::class.java, started(ShopDetailActivity::class.java))
        val distance = page.findViewById<TextView>(R.id.tvDistance)
        waitFor { distance.text.isNotEmpty() }
        // Short distances use two decimals, the 米 unit and a trailing space, unlike the map card's
        // 684米.
        assertEquals("6.00米 ", distance.text.toString())
    }

    /** The shop list taken out of its window and put back still reloads on a pull. */
    @Test
    fun aShopListBackInItsWindowStillRefreshes() {
        val page = openList(30.2741, 120.1551)
        waitFor { page.list.dataList.isNotEmpty() }
        val list = page.list
        // The model shown before the refresh. A new instance proves a reload happened.
        val shown = list.model
        val parent = list.parent as FrameLayout
        // The list is removed from its parent and then put back through its own attachToParent.
        parent.removeView(list)
        list.attachToParent(parent)
        // Calls the refresh callback directly instead of simulating a pull gesture.
        list.first<so.dian.framework.recyclerview.RefreshLoadMoreLayout>()!!.onRefresh()
        waitFor { list.model !== shown }
    }
}
