// What the retired kotlin-android-extensions plugin generated for layout view_filter_bar, `.view.*` form (views FilterBar uses).
package kotlinx.android.synthetic.main.view_filter_bar.view

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import so.dian.powerblue.R

val View.llFilterTop: LinearLayout get() = findViewById(R.id.llFilterTop)
val View.rlFilterFeature: RelativeLayout get() = findViewById(R.id.rlFilterFeature)
