// What the retired kotlin-android-extensions plugin generated for layout activity_order_list (views OrderListActivity uses).
package kotlinx.android.synthetic.main.activity_order_list

import android.app.Activity
import android.support.design.widget.TabLayout
import android.widget.FrameLayout
import so.dian.powerblue.R

val Activity.flContent: FrameLayout get() = findViewById(R.id.flContent)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
