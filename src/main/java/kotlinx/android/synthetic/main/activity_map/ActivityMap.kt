// What the retired kotlin-android-extensions plugin generated for layout activity_map (views MapActivity uses).
package kotlinx.android.synthetic.main.activity_map

import android.app.Activity
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tencent.tencentmap.mapsdk.maps.MapView
import so.dian.powerblue.R
import so.dian.powerblue.module.home.view.MapTagView
import so.dian.powerblue.module.home.view.MapTopChargeView
import so.dian.powerblue.module.home.view.ShopInfoFloatView

/**
 * Each getter does a fresh findViewById on every read and casts to the declared type; a missing id
 * throws on access. tencentMap and tabLayout share their names with getters for activity_search
 * and activity_order_list, so the import picks the layout.
 */
val Activity.tencentMap: MapView get() = findViewById(R.id.tencentMap)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
/**
 * layoutScan, rlUser, llSearch and the icon getters are typed only as View, so callers get the
 * base API unless they cast explicitly.
 */
val Activity.layoutScan: View get() = findViewById(R.id.layoutScan)
val Activity.tvScan: TextView get() = findViewById(R.id.tvScan)
val Activity.mapTopChargeView: MapTopChargeView get() = findViewById(R.id.mapTopChargeView)
val Activity.mapTagView: MapTagView get() = findViewById(R.id.mapTagView)
val Activity.shopInfoFloatView: ShopInfoFloatView get() = findViewById(R.id.shopInfoFloatView)
val Activity.addressLocatingIcon: View get() = findViewById(R.id.addressLocatingIcon)
val Activity.callIcon: View get() = findViewById(R.id.callIcon)
val Activity.icMore: View get() = findViewById(R.id.icMore)
val Activity.icUser: View get() = findViewById(R.id.icUser)
val Activity.rlUser: View get() = findViewById(R.id.rlUser)
val Activity.llSearch: View get() = findViewById(R.id.llSearch)
val Activity.ivUser: ImageView get() = findViewById(R.id.ivUser)
