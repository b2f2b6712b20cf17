// What the retired kotlin-android-extensions plugin generated for layout activity_wallet (views WalletActivity uses).
package kotlinx.android.synthetic.main.activity_wallet

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import so.dian.powerblue.R

/**
 * Each getter runs findViewById again on every read and throws if the id is absent from the
 * current layout.
 */
val Activity.tvRecharge: TextView get() = findViewById(R.id.tvRecharge)
val Activity.tvHelp: TextView get() = findViewById(R.id.tvHelp)
val Activity.llBalance: LinearLayout get() = findViewById(R.id.llBalance)
val Activity.llDeposit: LinearLayout get() = findViewById(R.id.llDeposit)
/**
 * tvWallet and tvDeposit are also declared for activity_return_deposit, so the imported package
 * decides which binding applies.
 */
val Activity.tvWallet: TextView get() = findViewById(R.id.tvWallet)
val Activity.tvDeposit: TextView get() = findViewById(R.id.tvDeposit)
