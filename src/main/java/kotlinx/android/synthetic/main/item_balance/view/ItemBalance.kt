// What the retired kotlin-android-extensions plugin generated for layout item_balance, view form (views BalanceAdapter uses).
package kotlinx.android.synthetic.main.item_balance.view

import android.view.View
import android.widget.TextView
import so.dian.powerblue.R

val View.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val View.tvAddress: TextView get() = findViewById(R.id.tvAddress)
val View.tvRemain: TextView get() = findViewById(R.id.tvRemain)
val View.tvPay: TextView get() = findViewById(R.id.tvPay)
val View.tvTime: TextView get() = findViewById(R.id.tvTime)
