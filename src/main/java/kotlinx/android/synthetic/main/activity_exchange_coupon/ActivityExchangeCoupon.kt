// What the retired kotlin-android-extensions plugin generated for layout activity_exchange_coupon (views ExchangeCouponActivity uses).
package kotlinx.android.synthetic.main.activity_exchange_coupon

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import so.dian.powerblue.R

val Activity.etCoupon: EditText get() = findViewById(R.id.etCoupon)
val Activity.tvGet: TextView get() = findViewById(R.id.tvGet)
