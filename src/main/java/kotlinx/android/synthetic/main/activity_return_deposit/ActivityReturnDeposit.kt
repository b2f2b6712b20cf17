// What the retired kotlin-android-extensions plugin generated for layout activity_return_deposit (views ReturnDepositActivity uses).
package kotlinx.android.synthetic.main.activity_return_deposit

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import so.dian.powerblue.R

val Activity.tvAlert: TextView get() = findViewById(R.id.tvAlert)
val Activity.tvWallet: TextView get() = findViewById(R.id.tvWallet)
val Activity.tvDeposit: TextView get() = findViewById(R.id.tvDeposit)
val Activity.tvReturn: TextView get() = findViewById(R.id.tvReturn)
val Activity.llReasons: LinearLayout get() = findViewById(R.id.llReasons)
