// What the retired kotlin-android-extensions plugin generated for layout item_coupon_select, view form (views CouponAdapter
// uses; it binds item_coupon rows with it too, where cbCoupon is absent, hence nullable).
package kotlinx.android.synthetic.main.item_coupon_select.view

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import so.dian.powerblue.R
import so.dian.powerblue.module.pay.view.ExpandTextView

val View.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val View.tvPrice: TextView get() = findViewById(R.id.tvPrice)
val View.tvExpire: TextView get() = findViewById(R.id.tvExpire)
val View.expandText: ExpandTextView get() = findViewById(R.id.expandText)
val View.ivStatus: ImageView get() = findViewById(R.id.ivStatus)
val View.llUse: LinearLayout get() = findViewById(R.id.llUse)
val View.vBottomLine: View get() = findViewById(R.id.vBottomLine)
val View.cbCoupon: CheckBox? get() = findViewById(R.id.cbCoupon)
