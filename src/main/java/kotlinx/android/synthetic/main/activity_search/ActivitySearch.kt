// What the retired kotlin-android-extensions plugin generated for layout activity_search (views SearchActivity uses).
package kotlinx.android.synthetic.main.activity_search

import android.app.Activity
import android.support.v7.widget.RecyclerView
import com.tencent.tencentmap.mapsdk.maps.MapView
import so.dian.powerblue.R

val Activity.tencentMap: MapView get() = findViewById(R.id.tencentMap)
val Activity.rvSeach: RecyclerView get() = findViewById(R.id.rvSeach)
val Activity.rvKeywordSeach: RecyclerView get() = findViewById(R.id.rvKeywordSeach)
